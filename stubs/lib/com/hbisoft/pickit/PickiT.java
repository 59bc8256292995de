// Stands in for the PickiT library (com.hbisoft.pickit): gives a picked content Uri a file path by
// copying its content into the app's cache folder, reporting through PickiTCallbacks.
package com.hbisoft.pickit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the picked Uri's content on an AsyncTask into the cache folder, named after its display
 * name, with no path lookup first; it reports start, progress in whole percents only when the
 * provider gives a size, then the path or the IOException message, and always marks the result as
 * a temporary copy.
 */
public class PickiT {
    private final Context mContext;
    private final PickiTCallbacks mListener;

    public PickiT(Context context, PickiTCallbacks listener) {
        mContext = context;
        mListener = listener;
    }

    /** Every Uri is read through the ContentResolver, so the API level makes no difference. */
    public void getPath(Uri uri, int apiLevel) {
        new CopyTask().execute(uri);
    }

    private class CopyTask extends AsyncTask<Uri, Integer, File> {
        private String mError;

        @Override
        protected void onPreExecute() {
            mListener.PickiTonStartListener();
        }

        @Override
        protected File doInBackground(Uri... uris) {
            Uri uri = uris[0];
            ContentResolver resolver = mContext.getContentResolver();
            String name = uri.getLastPathSegment();
            long size = -1;
            Cursor cursor = resolver.query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    if (!cursor.isNull(1)) {
                        size = cursor.getLong(1);
                    }
                }
                cursor.close();
            }

            // A document id such as "primary:Download/a.pdf" keeps only its last part.
            File file = new File(mContext.getCacheDir(), new File(name).getName());
            try (InputStream in = resolver.openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long copied = 0;
                int percent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    copied += read;
                    if (size > 0 && copied * 100 / size != percent) {
                        percent = (int) (copied * 100 / size);
                        publishProgress(percent);
                    }
                }
                return file;
            } catch (IOException e) {
                mError = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mListener.PickiTonProgressUpdate(progress[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            mListener.PickiTonCompleteListener(file == null ? null : file.getAbsolutePath(),
                    file != null, false, true, mError);
        }
    }
}
