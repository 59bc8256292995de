package com.welvidex.zaro;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import zaro.stub.StubServer;

/**
 * Base of the app's tests: a stub backend on a free local port, the session settings pointed at it,
 * and the host's part of a start (the Google account, the launcher, following the screens it opens).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The seeded driver's Google account (stubs/server/seed.json). */
    static final String EMAIL = "chofer.prueba@gmail.com";

    protected StubServer server;
    protected Application app;
    protected SessionManager session;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        session = new SessionManager(app);
        session.crearPreferencia("BASE_URL", server.baseUrl());
        session.crearPreferencia("LIGA_WS", server.baseUrl() + "/ws/");
        session.crearPreferencia("SERVER_URL", server.baseUrl() + "/gcm/");
    }

    /** Lets the test's background tasks finish here, so that none posts its result into the next test's setup. */
    @After
    public void stopServer() throws Exception {
        while (true) {
            // The app's tasks run one after another: this one runs once those queued before it are done.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            if (!done.await(15, TimeUnit.SECONDS)) {
                throw new AssertionError("a background task did not finish");
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The material library keeps the snackbar on screen in a static that outlives the test. A later
        // snackbar would queue behind it, held only weakly, and a garbage collection could drop it unseen.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        server.stop();
    }

    /** Idles the main looper until cond holds (background AsyncTasks post their results there). */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Adds the Google account and launches Splash; returns the first screen it opens. */
    protected Intent launch() {
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** A registered driver's start, up to MainActivity with the inbox. */
    protected MainActivity startRegistered() {
        session.crearPreferencia("registrado", "si");
        Intent next = launch();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Taps the row of the list listView1 (inbox or client questions) whose txtId is id; returns the screen it starts. */
    protected Intent tapRow(Activity host, String id) {
        waitFor(() -> ((ListView) host.findViewById(R.id.listView1)).getAdapter() != null);
        ListView list = host.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (id.equals(((TextView) row.findViewById(R.id.txtId)).getText().toString())) {
                list.performItemClick(row, i, i);
                return shadowOf(app).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The driver confirms trip 1001 from its inbox notification (1). */
    protected void confirmTrip(MainActivity main) {
        Activity detail = Robolectric.buildActivity(NotificacionesInterior.class, tapRow(main, "1")).setup().get();
        waitFor(() -> detail.findViewById(R.id.btnConfirmar).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.btnConfirmar).performClick();
        waitFor(detail::isFinishing);
    }
}
