/*
 * Asks a version endpoint on a background thread and shows a non-cancelable dialog that sends the
 * user to the app's store page. getAppUpdates fetches the endpoint, parses the JSON body with Gson
 * into GetAppUpdatesModel, and returns the model only when its data is present, otherwise null.
 * Its onPostExecute does nothing with that result beyond the superclass call. createDialog is
 * separate from the task and builds and shows the dialog itself.
 */
package com.welvidex.zaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BaseUpdates extends Activity {

    private GetAppUpdatesModel mGetAppUpdatesModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public class getAppUpdates extends AsyncTask<Void, Integer, GetAppUpdatesModel> {

        @Override
        protected GetAppUpdatesModel doInBackground(Void... params) {

            // Cleared first, so a failed run returns null and not an earlier run's model.
            mGetAppUpdatesModel = null;
            // The base address comes from the "BASE_URL" preference, and the fixed API path is
            // appended to it.
            HttpGet get = new HttpGet(new SessionManager(BaseUpdates.this).getPreferencia("BASE_URL") + "/api/v1/app/GetVersion.php");
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = null;
            try {
                response = httpClient.execute(get);
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
            }
            HttpEntity entity = null;
            if (response != null)
                entity = response.getEntity();
            Gson gson = new Gson();

            String strFinal = "";
            try {
                // If the request failed, entity is still null and EntityUtils.toString throws
                // IllegalArgumentException. The catch below absorbs it, so the model stays null
                // and the task returns null. A body that is not valid JSON ends the same way.
                strFinal = EntityUtils.toString(entity);
                mGetAppUpdatesModel = gson.fromJson(strFinal, GetAppUpdatesModel.class);
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
                ex.printStackTrace();
            }

            // A parsed object whose data is null is treated the same as a failure.
            if (mGetAppUpdatesModel != null && mGetAppUpdatesModel.getData() != null) {
                return mGetAppUpdatesModel;
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(GetAppUpdatesModel result) {
            super.onPostExecute(result);
        }
    }

    /**
     * show() creates and displays a dialog from the builder, and the builder is returned as well.
     * Because the dialog is non-cancelable, only the positive button closes it. That button starts
     * the store intent from this activity, not from the context passed in.
     */
    public AlertDialog.Builder createDialog(Context context) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle("Nueva actualización disponible")
                .setIcon(R.drawable.advertencia)
                .setMessage("Hay una nueva actualización disponible en la Play Store")
                .setPositiveButton("Actualizar ahora", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String appPackageName = "com.zaromovil.zarotransportation";
                        Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
                        Intent updateIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        startActivity(updateIntent);
                    }
                })
                .setCancelable(false);
        adb.show();
        return adb;
    }
}
