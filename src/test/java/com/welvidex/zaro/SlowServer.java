package com.welvidex.zaro;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A slow backend for the tests: a local port that takes connections and answers nothing until the
 * test releases it, or until ten seconds pass; then it drops every connection, and refuses later
 * ones (the request fails, retries included).
 * A screen that waits for the server on the main thread only comes back after those ten seconds,
 * which {@link #timedOut()} then tells.
 */
final class SlowServer implements AutoCloseable {

    private final ServerSocket socket;
    private final CountDownLatch released = new CountDownLatch(1);
    private final List<Socket> held = new ArrayList<>();
    private volatile boolean timedOut;

    SlowServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = socket.accept();
                    synchronized (held) {
                        if (released.getCount() == 0) s.close(); else held.add(s);
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        Thread watch = new Thread(() -> {
            try {
                timedOut = !released.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                timedOut = true;
            }
            released.countDown();
            drop();
        });
        accept.setDaemon(true);
        watch.setDaemon(true);
        accept.start();
        watch.start();
    }

    /** The base URL (no trailing slash) of this server. */
    String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** True when the ten seconds ran out before the test released the server. */
    boolean timedOut() {
        return timedOut;
    }

    /** Ends the wait: every held and later connection is dropped, so the requests fail. */
    void release() {
        released.countDown();
        drop();
    }

    private void drop() {
        synchronized (held) {
            for (Socket s : held) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
            held.clear();
        }
    }

    @Override
    public void close() throws IOException {
        release();
        socket.close();
    }
}
