/*
 * Shows a modal progress dialog with an animated spinner and an optional message line. The static
 * show method builds the dialog from the ProgressHUD style and the progress_hud layout, hides the
 * message view when no text is given, centres the window, dims what lies behind it and displays
 * it. onWindowFocusChanged then starts the spinner animation, and setMessage can replace the text
 * afterwards.
 */
package com.LanviTra;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvidex.zaro.R;

public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context);
    }

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost, and needs the content view set first with a
        // spinnerImageView whose background is an AnimationDrawable, or the cast fails.
        ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
        AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
        spinner.start();
    }

    public void setMessage(CharSequence message) {
        // A null or empty message leaves the current text and visibility untouched; unlike show,
        // it does not hide the view.
        if (message != null && message.length() > 0) {
        	findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView txt = (TextView) findViewById(R.id.message);
            txt.setText(message);
            txt.invalidate();
        }
    }

    /**
     * Displays progress HUD Dialog.
     * @param context Context.
     * @param message The message to be displayed - can be null or empty string.
     * @param indeterminate Not used.
     * @param cancelable Whether the dialog can be cancelled.
     * @return Progress HUD dialog.
     */
    
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean	 cancelable) {
        ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
        dialog.setTitle("");
        // The layout must be set before the findViewById lookups below, which would otherwise
        // return null.
        dialog.setContentView(R.layout.progress_hud);
        
        if (message == null || message.length() == 0) {
            dialog.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            TextView txt = (TextView) dialog.findViewById(R.id.message);
            txt.setText(message);
        }
        
        dialog.setCancelable(cancelable);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Dims the content behind the dialog at 0.2 on a 0 to 1 scale; setAttributes applies this
        // and the gravity set above.
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        return dialog;
    }
}
