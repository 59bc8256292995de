// Stand-in for the company's backend on this machine (stubs/server): the HTTP server.
package zaro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the company's backend (the app's BASE_URL, LIGA_WS and SERVER_URL hosts) on this
 * machine: JDK only, state in memory ({@link StubState}, seeded from stubs/server/seed.json).
 * <ul>
 * <li>{@code /ws/*.php}, {@code /gcm/register.php}: the plain-text scripts ({@link Ws});</li>
 * <li>{@code /api/v1/...}: the JSON API ({@link Api});</li>
 * <li>{@code /views/*.php}, {@code /updates/...}, the on-time deliveries report: pages and files
 * ({@link Pages}).</li>
 * </ul>
 * Run: {@code java -cp target/test-classes zaro.stub.StubServer [port]} (port 8089 by default).
 * In tests: {@code StubServer s = StubServer.start(0); s.baseUrl(); s.state(); s.stop();}.
 * The app's settings: BASE_URL = baseUrl, LIGA_WS = baseUrl + "/ws/", SERVER_URL = baseUrl + "/gcm/".
 * Each request is logged on stderr in one line.
 */
public final class StubServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final StubState state;
    private final Ws ws;
    private final Api api;
    private final Pages pages;

    private StubServer(int port) throws IOException {
        state = StubState.load();
        ws = new Ws(state);
        api = new Api(state);
        pages = new Pages(state);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on port (0: a free one), seeded afresh. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", the app's BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The live data: tests read and change it. */
    public StubState state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.err.println("[stub] listening on " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        String sent = "";
        try {
            Request req = new Request(ex);
            sent = req.summary();
            synchronized (state) {
                String p = req.path;
                if (p.startsWith("/ws/")) r = ws.handle(p.substring("/ws/".length()), req);
                else if (p.equals("/gcm/register.php")) r = ws.register(req);
                else if (p.startsWith("/api/v1/")) r = api.handle(p.substring("/api/v1/".length()), req);
                else r = pages.handle(p, req);
            }
            if (r == null) r = Reply.text(404, "No existe " + req.path);
        } catch (RuntimeException e) {
            r = Reply.text(500, "0");
            e.printStackTrace();
        }
        String shown = r.type.startsWith("text/plain") || r.type.startsWith("application/json")
                ? new String(r.body, StandardCharsets.UTF_8) : r.type + " " + r.body.length + " bytes";
        System.err.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + (sent.isEmpty() ? "" : " " + sent)
                + " -> " + r.status + " " + (shown.length() > 120 ? shown.substring(0, 120) + "..." : shown));
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    /** A reply: status, content type, bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(String s) {
            return text(200, s);
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object o) {
            return json(200, o);
        }

        static Reply json(int status, Object o) {
            return new Reply(status, "application/json; charset=UTF-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String s) {
            return new Reply(status, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
