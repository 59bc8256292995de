package com.welvidex.zaro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * The phone's media store, camera app and pickers, as the tests stand them in. A file the store holds
 * is named content://media + its path; its row gives its name, size and path. Its streams go through
 * the shadow resolver: a ParcelFileDescriptor from openFile cannot be closed here (java.io not opened).
 */
public class HostMedia extends ContentProvider {

    /** Puts the media store and a camera app on the phone, with the camera and storage permissions. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    /** A file the host holds, as its pickers hand it back. */
    static Uri file(String name, byte[] bytes) {
        File f = newFile(name);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return uri(f);
    }

    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The camera app answers the screen's last request: a JPEG where EXTRA_OUTPUT points, then RESULT_OK. */
    static Intent shoot(Activity a) {
        Intent shot = shadowOf(a).peekNextStartedActivityForResult().intent;
        try (OutputStream out = a.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        answer(a, null);
        return shot;
    }

    /** The host's picker (or camera) answers the screen's last request with RESULT_OK and data. */
    static void answer(Activity a, Intent data) {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        long now = System.currentTimeMillis(); // the screens name their compressed copies by the millisecond
        while (System.currentTimeMillis() == now) Thread.yield();
    }

    private static File newFile(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "host-media");
        File f = new File(dir, (dir.exists() ? dir.list().length + 1 : 1) + "/" + name);
        f.getParentFile().mkdirs();
        return f;
    }

    private static Uri uri(File f) {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(MediaStore.AUTHORITY).path(f.getPath()).build();
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> stream(f, false));
        resolver.registerOutputStreamSupplier(uri, () -> stream(f, true));
        return uri;
    }

    @SuppressWarnings("unchecked")
    private static <T> T stream(File f, boolean write) {
        try {
            return (T) (write ? new FileOutputStream(f) : new FileInputStream(f));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The scan the framework asks for a file:// camera output (the app targets an SDK below 30). */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri(new File(arg)));
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)
                ? values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) : "foto.jpg";
        return uri(newFile(name));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File f = new File(uri.getPath());
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATA});
        c.addRow(new Object[]{f.getName(), f.length(), f.getPath()});
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
