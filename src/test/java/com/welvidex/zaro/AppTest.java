package com.welvidex.zaro;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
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

    @After
    public void stopServer() {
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
}
