// Part of the stand-in for the company's backend (stubs/server), see StubServer.
package zaro.stub;

import zaro.stub.StubServer.Reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static zaro.stub.StubState.all;
import static zaro.stub.StubState.find;
import static zaro.stub.StubState.now;

/**
 * Part of the stand-in for the company's backend: the scripts under LIGA_WS ("/ws/tru_*.php") and
 * SERVER_URL ("/gcm/register.php"). Their replies are plain text with the codes the app checks:
 * "1" done, "2" no such trip, "3" trip finished late, "0" error (missing or wrong field); the
 * list scripts answer {"items": [...]}.
 */
final class Ws {

    private final StubState st;

    Ws(StubState st) {
        this.st = st;
    }

    Reply handle(String script, Request req) {
        switch (script) {
            case "tru_notificacionesGet.php": return notifications(req);
            case "tru_notificacionUpdate.php": return notificationUpdate(req);
            case "tru_viaje_actualiza.php": return advance(st.trips, "02", req);
            case "tru_viaje_cruce_actualiza.php": return advance(st.crossings, "4", req);
            case "tru_viaje_actualiza_foto.php": return tripPhoto(req);
            case "tru_viaje_facturado.php": return invoiced(req);
            case "tru_gastos_json.php": return expenses(req);
            case "tru_gastos_insert.php": return addExpense(req);
            case "tru_preguntas_json.php": return questions(req);
            case "tru_pregunta_json.php": return question(req);
            case "tru_preguntasUpdate.php": return answerQuestion(req);
            case "tru_log.php": return log(req);
            default: return null;
        }
    }

    /** register.php: regId, imei, nombre, telefono, email; keeps the push token of that driver. */
    Reply register(Request req) {
        Map<String, Object> d = find(st.drivers, "strCorreoChofer", req.param("email"));
        if (d == null) d = find(st.drivers, "strTelefono", req.param("telefono"));
        String token = req.param("regId");
        if (token == null || token.isEmpty()) return Reply.text(400, "0");
        if (d == null) return Reply.text(404, "0");
        d.put("token", token);
        d.put("imei", req.param("imei"));
        return Reply.text("1");
    }

    /**
     * The driver's notifications (by driverId, else by strTelefono). One about a trip also carries
     * the trip's bol (after the QR prefix), tripType, descargaDirecta and stops; a relative image
     * becomes an address on this server.
     */
    private Reply notifications(Request req) {
        Map<String, Object> d = st.driver(req.param("driverId"));
        if (d == null) d = find(st.drivers, "strTelefono", req.param("strTelefono"));
        List<Object> items = new ArrayList<Object>();
        for (Map<String, Object> n : d == null ? new ArrayList<Map<String, Object>>() : all(st.notifications, "driverId", d.get("intIdChofer"))) {
            Map<String, Object> item = new LinkedHashMap<String, Object>(n);
            if (String.valueOf(n.get("image")).startsWith("/")) item.put("image", req.base + n.get("image"));
            Map<String, Object> t = st.trip(String.valueOf(n.get("viaje")));
            if (t != null) {
                item.put("bol", st.qrPrefix + t.get("bol"));
                item.put("tripType", t.get("tripType"));
                item.put("descargaDirecta", t.get("descargaDirecta"));
                item.put("stops", t.get("stops"));
            }
            items.add(item);
        }
        return Reply.json(Json.obj("items", items));
    }

    /**
     * notificacion + respuesta (form, or multipart with a file "image"): the answer; notificacion +
     * latitud/longitud/tipoNotificacion: the read receipt. Either marks it read.
     */
    private Reply notificationUpdate(Request req) {
        Map<String, Object> n = find(st.notifications, "intIdNotificacion", req.param("notificacion"));
        if (n == null) return Reply.text("0");
        String respuesta = req.param("respuesta");
        if (respuesta != null && respuesta.isEmpty()) return Reply.text("0");
        n.put("intLeido", "1");
        if (n.get("dteFechaLeida") == null || "".equals(n.get("dteFechaLeida"))) n.put("dteFechaLeida", now());
        if (respuesta == null) {
            n.put("latitud", req.param("latitud"));
            n.put("longitud", req.param("longitud"));
        } else {
            n.put("respuesta", respuesta);
            if (req.file() != null) n.put("adjuntoRespuesta", st.keepUpload(req, req.file()).get("filename"));
        }
        return Reply.text("1");
    }

    /**
     * A trip (or crossing) step: intIdViaje, intOpcion 1-4 (the driver status moves to that step),
     * 6 (confirmed: status "6", its notifications of tipos no longer ask to confirm), 5 (finished
     * with the document strAdjuntoViaje: status "7", awaiting validation; "3" when past its limit;
     * with reject=1 a rejected trip's proof sent again, which turns it pending).
     */
    private Reply advance(List<Map<String, Object>> list, String tipos, Request req) {
        String id = req.param("intIdViaje");
        String op = req.param("intOpcion");
        if (id == null || id.isEmpty() || op == null) return Reply.text("0");
        Map<String, Object> t = find(list, "id", id);
        if (t == null) return Reply.text("2");
        if (op.matches("[1-4]")) {
            t.put("intStatusChofer", op);
            steps(t).put(op, now());
            return Reply.text("1");
        }
        if (op.equals("6")) {
            t.put("intStatusChofer", "6");
            for (Map<String, Object> n : all(st.notifications, "viaje", id)) {
                if (tipos.contains(String.valueOf(n.get("tipo")))) n.put("intConfirmacion", "0");
            }
            return Reply.text("1");
        }
        if (!op.equals("5") || req.file() == null) return Reply.text("0");
        t.put("strAdjuntoEntrega", st.keepUpload(req, req.file()).get("filename"));
        if (list == st.trips) t.put("validacion", "0");
        if ("1".equals(req.param("reject"))) return Reply.text("1");
        t.put("intStatusChofer", "7");
        t.put("fechaFin", now());
        steps(t).put(op, now());
        return Reply.text(t.get("limite") != null && now().compareTo((String) t.get("limite")) > 0 ? "3" : "1");
    }

    /** The dates of a trip's steps, by intOpcion. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> steps(Map<String, Object> t) {
        if (!(t.get("pasos") instanceof Map)) t.put("pasos", new LinkedHashMap<String, Object>());
        return (Map<String, Object>) t.get("pasos");
    }

    /** A trip photo asked by a tipo-1 notification: intIdViaje, intIdNotificacion, file strAdjuntoViaje. */
    private Reply tripPhoto(Request req) {
        String id = req.param("intIdViaje");
        if (id == null || id.isEmpty() || req.file() == null) return Reply.text("0");
        if (st.trip(id) == null) return Reply.text("2");
        st.keepUpload(req, req.file());
        Map<String, Object> n = find(st.notifications, "intIdNotificacion", req.param("intIdNotificacion"));
        if (n != null) {
            n.put("viaje", "0");
            n.put("tipo", "0");
            n.put("intLeido", "1");
        }
        return Reply.text("1");
    }

    /** intIdViaje: "1" invoiced, "0" not yet, "2" no such trip. */
    private Reply invoiced(Request req) {
        String id = req.param("intIdViaje");
        if (id == null || id.isEmpty()) return Reply.text("0");
        Map<String, Object> t = st.trip(id);
        return Reply.text(t == null ? "2" : Boolean.TRUE.equals(t.get("facturado")) ? "1" : "0");
    }

    /** viaje: the trip's expenses; no "items" for an unknown trip. */
    private Reply expenses(Request req) {
        String viaje = req.param("viaje");
        if (st.trip(viaje) == null) return Reply.json(Json.obj("error", "No existe el viaje " + viaje));
        List<Object> items = new ArrayList<Object>();
        for (Map<String, Object> e : all(st.expenses, "viaje", viaje)) {
            items.add(Json.obj("strNombreGasto", e.get("strNombreGasto"), "intMonto", e.get("intMonto"), "dateFecha", e.get("dateFecha")));
        }
        return Reply.json(Json.obj("items", items));
    }

    /** viaje, tipo, nombre, monto, numero (driverId and the ticket strAdjuntoViaje when multipart). */
    private Reply addExpense(Request req) {
        String viaje = req.param("viaje");
        if (viaje == null || st.trip(viaje) == null) return Reply.text("2");
        String tipo = req.param("tipo"), nombre = req.param("nombre"), monto = req.param("monto");
        if (tipo == null || nombre == null || nombre.isEmpty() || monto == null || !monto.matches("\\d+(\\.\\d+)?")) {
            return Reply.text("0");
        }
        Map<String, Object> e = st.add(st.expenses, "id");
        e.put("viaje", viaje);
        e.put("tipo", tipo);
        e.put("strNombreGasto", nombre);
        e.put("intMonto", monto);
        e.put("dateFecha", now());
        e.put("numero", req.param("numero"));
        e.put("driverId", req.param("driverId"));
        e.put("ticket", req.file() == null ? "" : st.keepUpload(req, req.file()).get("filename"));
        return Reply.text("1");
    }

    /** telefono: the client questions for that driver's phone. */
    private Reply questions(Request req) {
        if (find(st.drivers, "strTelefono", req.param("telefono")) == null) return Reply.json(Json.obj("error", "Teléfono no registrado"));
        List<Object> items = new ArrayList<Object>();
        for (Map<String, Object> q : all(st.questions, "telefono", req.param("telefono"))) items.add(question(q));
        return Reply.json(Json.obj("items", items));
    }

    private Reply question(Request req) {
        Map<String, Object> q = find(st.questions, "intIdPregunta", req.param("id"));
        return Reply.json(q == null ? Json.obj("error", "No existe la pregunta") : Json.obj("items", Collections.singletonList(question(q))));
    }

    private static Map<String, Object> question(Map<String, Object> q) {
        return Json.obj("intIdPregunta", q.get("intIdPregunta"), "strPregunta", q.get("strPregunta"), "strRespuesta", q.get("strRespuesta"),
                "leido", q.get("leido"), "fecha", q.get("fecha"));
    }

    /** id alone marks the question read; id + respuesta (not empty) answers it. */
    private Reply answerQuestion(Request req) {
        Map<String, Object> q = find(st.questions, "intIdPregunta", req.param("id"));
        String respuesta = req.param("respuesta");
        if (q == null || (respuesta != null && respuesta.isEmpty())) return Reply.text("0");
        q.put("leido", "1");
        if (respuesta != null) q.put("strRespuesta", respuesta);
        return Reply.text("1");
    }

    /** The app's error log: respuesta, parametros, archivo. */
    private Reply log(Request req) {
        Map<String, Object> l = st.add(st.logs, "id");
        l.put("respuesta", req.param("respuesta"));
        l.put("parametros", req.param("parametros"));
        l.put("archivo", req.param("archivo"));
        l.put("fecha", now());
        return Reply.text("1");
    }
}
