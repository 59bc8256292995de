package com.welvidex.zaro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

@SuppressWarnings("WeakerAccess")
public class AlertDialogManager {

    /**
     * Function to display simple Alert Dialog
     *
     * @param context - application context
     * @param title   - unused; the dialog title is always the app name
     * @param message - alert message
     * @param status  - success/failure (used to set icon)
     */
    public void showAlertDialog(Context context, String title, String message,
                                Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(context.getResources().getString(R.string.app_name));

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // A null status leaves the dialog without an icon. true shows success and false shows
        // fail.
        if (status != null) {
            // Setting alert dialog icon
            alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
        }

        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
}
