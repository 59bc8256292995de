package com.welvidex.zaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The README's start example (not one of the tests): with the stub server running in-process, it
 * does only the host's part of a first start: adds the Google account, launches Splash, follows
 * the screens it opens (Registrate: tick the consent boxes and save; MainActivity with the inbox,
 * its one-time tour dismissed by a tap, then the drawer), and saves a PNG of each screen to
 * target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample extends AppTest {

    @Test
    public void start() throws IOException {
        Intent next = launch();
        Registrate reg = Robolectric.buildActivity(Registrate.class, next).setup().get();
        save(reg, "1-registrate");
        ((CheckBox) reg.findViewById(R.id.avisoPrivacidadCheckBox)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.politicasPrivacidadCheckBox)).setChecked(true);
        save(reg, "2-registrate-consentimiento");
        reg.findViewById(R.id.btn_guardar).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The inbox loads, then its one-time tour of the SOS button covers it until a tap.
        waitFor(() -> decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialShowcaseView);
        save(main, "3-inbox-tour");
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 900, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 900, 0));
        save(main, "4-inbox");
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        save(main, "5-menu");
    }

    private void save(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // A first draw starts what animates on such a canvas (a box being ticked); the second shows it done.
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
