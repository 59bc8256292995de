// Part of the stand-in for the company's backend (stubs/server), see StubServer.
package zaro.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the company's backend: its data, in memory, seeded from
 * stubs/server/seed.json. Every record is a plain map whose keys are the names the app reads
 * (drivers: intIdChofer, strTelefono...; notifications: intIdNotificacion, respuesta, intLeido...)
 * plus a few of the backend's own (trips: bol, truck, trailer, intStatusChofer, validacion...).
 * Tests read and change these lists directly.
 */
public final class StubState {

    /** The version GetVersion.php reports. */
    public String appVersion;
    /** get.stops.status.php: true gives the server-defined trip steps, false the five fixed buttons. */
    public boolean stopsStatus;
    /** The 22 characters that come before the code itself in every QR text and in a notification's bol. */
    public String qrPrefix;

    public final List<Map<String, Object>> drivers, trips, crossings, notifications, questions, poll, pollAnswers,
            hrTypes, hrRequests, cards, expenses, diesel, contacts, stations, issues, sosAlerts, uploads, logs;

    private StubState(Map<String, Object> seed) {
        appVersion = (String) seed.get("appVersion");
        stopsStatus = Boolean.TRUE.equals(seed.get("stopsStatus"));
        qrPrefix = (String) seed.get("qrPrefix");
        drivers = list(seed, "drivers");
        trips = list(seed, "trips");
        crossings = list(seed, "crossings");
        notifications = list(seed, "notifications");
        questions = list(seed, "questions");
        poll = list(seed, "poll");
        pollAnswers = list(seed, "pollAnswers");
        hrTypes = list(seed, "hrTypes");
        hrRequests = list(seed, "hrRequests");
        cards = list(seed, "cards");
        expenses = list(seed, "expenses");
        diesel = list(seed, "diesel");
        contacts = list(seed, "contacts");
        stations = list(seed, "stations");
        issues = list(seed, "issues");
        sosAlerts = list(seed, "sosAlerts");
        uploads = list(seed, "uploads");
        logs = list(seed, "logs");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> seed, String key) {
        Object v = seed.get(key);
        return v == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) v;
    }

    /** Reads the seed: the file named by the system property stub.seed, else stubs/server/seed.json under the working directory. */
    @SuppressWarnings("unchecked")
    static StubState load() throws IOException {
        File file = new File(System.getProperty("stub.seed", "stubs/server/seed.json"));
        return new StubState((Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    /** The first record whose key holds value (compared as text), or null. */
    public static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        if (value == null) return null;
        for (Map<String, Object> m : list) {
            if (m.get(key) != null && String.valueOf(m.get(key)).equals(String.valueOf(value).trim())) return m;
        }
        return null;
    }

    /** Every record whose key holds value (compared as text). */
    public static List<Map<String, Object>> all(List<Map<String, Object>> list, String key, Object value) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : list) {
            if (value != null && m.get(key) != null && String.valueOf(m.get(key)).equals(String.valueOf(value).trim())) out.add(m);
        }
        return out;
    }

    public Map<String, Object> driver(String id) {
        return find(drivers, "intIdChofer", id);
    }

    public Map<String, Object> trip(String id) {
        return find(trips, "id", id);
    }

    /** A trip's stops (none when it has no "stops"). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> stops(Map<String, Object> trip) {
        Object s = trip.get("stops");
        return s instanceof List ? (List<Map<String, Object>>) s : new ArrayList<Map<String, Object>>();
    }

    /** A new record added to list with the next free numeric id under key. */
    Map<String, Object> add(List<Map<String, Object>> list, String key) {
        long max = 0;
        for (Map<String, Object> m : list) {
            try {
                max = Math.max(max, Long.parseLong(String.valueOf(m.get(key))));
            } catch (NumberFormatException ignored) {
            }
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(key, String.valueOf(max + 1));
        list.add(m);
        return m;
    }

    /** Keeps an uploaded file (or a raw body) with the text fields sent along with it. */
    Map<String, Object> keepUpload(Request req, Map<String, Object> file) {
        Map<String, Object> u = add(uploads, "id");
        u.put("path", req.path);
        u.put("field", file.get("field"));
        u.put("filename", file.get("filename"));
        u.put("bytes", file.get("bytes"));
        u.put("size", ((byte[]) file.get("bytes")).length);
        Map<String, Object> sent = new LinkedHashMap<String, Object>(req.query);
        sent.putAll(req.fields);
        u.put("fields", sent);
        u.put("fecha", now());
        return u;
    }

    /** Now as the backend writes dates: "yyyy-MM-dd HH:mm:ss". */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
