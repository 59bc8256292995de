// Part of the stand-in for the company's backend (stubs/server), see StubServer.
package zaro.stub;

import zaro.stub.StubServer.Reply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static zaro.stub.StubState.all;
import static zaro.stub.StubState.find;
import static zaro.stub.StubState.now;

/**
 * Part of the stand-in for the company's backend: the JSON API under BASE_URL + "/api/v1/". Each
 * reply has the shape of the Gson model the app reads it into (see the models'
 * {@code @SerializedName}s); a missing or unknown id gets the refusal that model carries (a code
 * other than 200 or 1001, {@code data} null or false, {@code message} other than "success").
 */
final class Api {

    private final StubState st;

    Api(StubState st) {
        this.st = st;
    }

    Reply handle(String path, Request req) {
        switch (path) {
            case "drivers/GetDriverId.php": return driverByEmail(req);
            case "drivers/SetAppVersion.php": return appVersion(req);
            case "drivers/CashAdvanceEFS.php": return card(req);
            case "fcm/ValidateFCMToken.php": return validateToken(req);
            case "app/GetVersion.php": return Reply.json(Json.obj("data", Json.obj("version", st.appVersion)));
            case "trips/GetDriverTrip.php": return tripStatus(req);
            case "trips/GetTripsWithoutValidation.php": return tripsToValidate(req);
            case "general/get.stops.status.php": return Reply.json(Json.obj("code", 200, "data", Json.obj("stops_status", st.stopsStatus)));
            case "trips/get.trip.status.php": return tripSteps(req);
            case "trips/put.stop.status.php": return stopReached(req);
            case "trips/driver/get.eta.php": return eta(req);
            case "trips/driver/eta.php": return saveEta(req);
            case "qr/Validate.php": return validateQr(req);
            case "sos/Send.php": return sos(req);
            case "sos/UploadAudio.php": return sosAudio(req);
            case "notification-response/SetResponse.php": return notificationResponse(req);
            case "poll/GetPoll.php": return Reply.json(Json.obj("responses", st.poll));
            case "poll/SavePoll.php": return savePoll(req);
            case "request_rh/get.types.php": return Reply.json(st.hrTypes);
            case "request_rh/save.request.php": return saveHrRequest(req);
            case "diesel/GetDieselPerformance.php": return diesel(req);
            default: return null;
        }
    }

    /** ?email= (the Google account): the driver's profile, data null for an unknown email. */
    private Reply driverByEmail(Request req) {
        Map<String, Object> d = null;
        for (Map<String, Object> m : st.drivers) {
            if (String.valueOf(m.get("strCorreoChofer")).equalsIgnoreCase(String.valueOf(req.param("email")))) d = m;
        }
        if (d == null) return Reply.json(Json.obj("data", null));
        return Reply.json(Json.obj("data", Json.obj("intIdChofer", d.get("intIdChofer"), "intSucursal", d.get("intSucursal"),
                "strNombreChofer", d.get("strNombreChofer"), "strApellidoPaterno", d.get("strApellidoPaterno"),
                "strApellidoMaterno", d.get("strApellidoMaterno"), "strCorreoChofer", d.get("strCorreoChofer"),
                "strCamion", d.get("strCamion"), "intIdCamion", d.get("intIdCamion"), "strTelefono", d.get("strTelefono"))));
    }

    private Reply appVersion(Request req) {
        Map<String, Object> d = st.driver(req.param("driverId"));
        if (d == null || req.param("appVersion") == null) return code(404, "Operador no encontrado");
        d.put("appVersion", req.param("appVersion"));
        return code(200, "success");
    }

    /** {driverId, card}: data.code 1001 saved, 1002 a card not of 16 or 19 characters, 1003 unknown driver. */
    private Reply card(Request req) {
        String driverId = req.param("driverId"), number = req.param("card");
        if (st.driver(driverId) == null) return Reply.json(Json.obj("data", Json.obj("code", 1003, "message", "Operador no encontrado")));
        if (number == null || (number.length() != 16 && number.length() != 19)) {
            return Reply.json(Json.obj("data", Json.obj("code", 1002, "message", "La tarjeta debe tener 16 o 19 caracteres")));
        }
        Map<String, Object> c = find(st.cards, "driverId", driverId);
        if (c == null) c = st.add(st.cards, "id");
        c.put("driverId", driverId);
        c.put("card", number);
        c.put("fecha", now());
        return Reply.json(Json.obj("data", Json.obj("code", 1001, "message", "Tarjeta registrada")));
    }

    /** {driverId}: code 200 while the driver has a push token, 400 when not (the app then registers it). */
    private Reply validateToken(Request req) {
        Map<String, Object> d = st.driver(req.param("driverId"));
        if (d == null) return code(404, "Operador no encontrado");
        boolean has = d.get("token") != null && !"".equals(d.get("token"));
        return has ? code(200, "Token válido") : code(400, "Token no registrado");
    }

    /** ?tripId=: message "success" and data.intStatusChofer; "error" and data null for an unknown trip. */
    private Reply tripStatus(Request req) {
        Map<String, Object> t = st.trip(req.param("tripId"));
        if (t == null) return Reply.json(Json.obj("message", "error", "data", null));
        return Reply.json(Json.obj("message", "success", "data", Json.obj("intStatusChofer", t.get("intStatusChofer"))));
    }

    /** {DriverId}: the driver's finished trips and the state of their delivery proof (0 pending, 1 approved, 2 rejected). */
    private Reply tripsToValidate(Request req) {
        String driverId = req.param("DriverId");
        if (st.driver(driverId) == null) return Reply.json(404, Json.obj("message", "Operador no encontrado"));
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> t : all(st.trips, "driverId", driverId)) {
            if (t.get("validacion") != null) {
                out.add(Json.obj("trip_id", t.get("id"), "status", t.get("validacion"), "strAdjuntoEntrega", t.get("strAdjuntoEntrega")));
            }
        }
        return Reply.json(out);
    }

    /**
     * {intIdViaje}: the trip's steps (StopsDinamicosModel): arrive at and load at the origin, arrive
     * at each stop, arrive at and unload at the destination, finish. The trip steps post intOpcion
     * to tru_viaje_actualiza.php in the query; the stops post stop_status_id as JSON to
     * put.stop.status.php. A step done has its date.
     */
    private Reply tripSteps(Request req) {
        Map<String, Object> t = st.trip(req.param("intIdViaje"));
        List<Object> steps = new ArrayList<Object>();
        if (t != null) {
            String ws = req.base + "/ws/tru_viaje_actualiza.php";
            long id = Long.parseLong(String.valueOf(t.get("id")));
            Map<String, Object> done = Ws.steps(t);
            steps.add(step("Llegada a origen", done.get("1"), false, ws, Json.obj("intOpcion", 1, "intIdViaje", id)));
            steps.add(step("Cargando en origen", done.get("2"), false, ws, Json.obj("intOpcion", 2, "intIdViaje", id, "dteFinalizarCO", true)));
            for (Map<String, Object> s : StubState.stops(t)) {
                steps.add(step("Llegada a " + s.get("name"), s.get("llegada"), true, req.base + "/api/v1/trips/put.stop.status.php",
                        Json.obj("stop_status_id", s.get("id"))));
            }
            steps.add(step("Llegada a destino", done.get("3"), false, ws, Json.obj("intOpcion", 3, "intIdViaje", id)));
            steps.add(step("Descargando en destino", done.get("4"), false, ws, Json.obj("intOpcion", 4, "intIdViaje", id, "dteFinalizarDD", true)));
            steps.add(step("Finalizar viaje", done.get("5"), false, ws, Json.obj("intOpcion", 5, "intIdViaje", id)));
        }
        return Reply.json(Json.obj("status", steps));
    }

    private static Map<String, Object> step(String description, Object date, boolean apikey, String postUrl, Map<String, Object> params) {
        return Json.obj("description", description, "date", date, "apikey", apikey, "postUrl", postUrl, "params", params);
    }

    /** {stop_status_id} (or in the query): the driver reached that stop. */
    private Reply stopReached(Request req) {
        String id = req.param("stop_status_id");
        if (id == null) return code(400, "Falta stop_status_id");
        for (Map<String, Object> t : st.trips) {
            Map<String, Object> s = find(StubState.stops(t), "id", id);
            if (s != null) {
                s.put("llegada", now());
                return code(200, "Parada actualizada");
            }
        }
        return code(404, "No existe la parada " + id);
    }

    /** ?driverId=&tripId=: the trip's ETA ("yyyy-MM-dd HH:mm:ss") and whether it was changed already. */
    private Reply eta(Request req) {
        Map<String, Object> t = st.trip(req.param("tripId"));
        if (t == null || !String.valueOf(t.get("driverId")).equals(req.param("driverId")) || t.get("eta") == null) {
            return Reply.json(Json.obj("message", "Viaje no encontrado", "data", null));
        }
        return Reply.json(Json.obj("message", "Success", "data", Json.obj("eta", t.get("eta"), "updated", t.get("etaUpdated"))));
    }

    /** {date "yyyy-MM-ddTHH:mm:ss", tripId, driverId}: the new ETA, allowed once. */
    private Reply saveEta(Request req) {
        Map<String, Object> t = st.trip(req.param("tripId"));
        String date = req.param("date");
        if (t == null || !String.valueOf(t.get("driverId")).equals(req.param("driverId"))) return code(404, "Viaje no encontrado");
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?")) return code(400, "Fecha u hora no válida");
        if (!"0".equals(t.get("etaUpdated"))) return code(409, "Ya has alcanzado el límite de actualizaciones al horario de entrega.");
        t.put("eta", (date + ":00").substring(0, 19).replace('T', ' '));
        t.put("etaUpdated", "1");
        return code(200, "ETA actualizada");
    }

    /** {bol, truck, trailer ("0" without trailer), tripId, tripType}: data true when the three codes are the trip's. */
    private Reply validateQr(Request req) {
        Map<String, Object> t = st.trip(req.param("tripId"));
        if (t == null) return Reply.json(Json.obj("data", false, "messages", Collections.singletonList("No existe el viaje")));
        List<String> wrong = new ArrayList<String>();
        if (!String.valueOf(t.get("bol")).equals(req.param("bol"))) wrong.add("El documento no es el del viaje");
        if (!String.valueOf(t.get("truck")).equals(req.param("truck"))) wrong.add("El tractor no es el del viaje");
        String trailer = "2".equals(String.valueOf(t.get("tripType"))) ? "0" : String.valueOf(t.get("trailer"));
        if (!trailer.equals(req.param("trailer"))) wrong.add("La caja no es la del viaje");
        if (wrong.isEmpty()) t.put("qrValidado", now());
        return Reply.json(Json.obj("data", wrong.isEmpty(), "messages", wrong));
    }

    /** {driverId, lat, lon (absent without a fix), shared}: the alert kept, its id in data.log.id. */
    private Reply sos(Request req) {
        if (st.driver(req.param("driverId")) == null) return Reply.json(Json.obj("message", "Operador no encontrado", "data", null));
        Map<String, Object> a = st.add(st.sosAlerts, "id");
        a.put("driverId", req.param("driverId"));
        a.put("lat", req.jsonValue("lat"));
        a.put("lon", req.jsonValue("lon"));
        a.put("shared", Boolean.valueOf(req.param("shared")));
        a.put("fecha", now());
        return Reply.json(Json.obj("message", "Success", "data", Json.obj("log", Json.obj("id", Long.valueOf((String) a.get("id"))))));
    }

    /** ?alertId=, the recording as the body (or a multipart file): kept under that alert. */
    private Reply sosAudio(Request req) {
        Map<String, Object> a = find(st.sosAlerts, "id", req.param("alertId"));
        if (a == null) return code(404, "No existe la alerta");
        Map<String, Object> file = req.file();
        if (file == null) file = Json.obj("field", "body", "filename", "sos_" + a.get("id") + ".3gp", "bytes", req.body);
        if (((byte[]) file.get("bytes")).length == 0) return code(400, "Falta el audio");
        a.put("audio", st.keepUpload(req, file).get("filename"));
        return code(200, "Success");
    }

    /** {driverId, notificationId, message}: the answer to a notification sent to many (telefono "0"). */
    private Reply notificationResponse(Request req) {
        Map<String, Object> n = find(st.notifications, "intIdNotificacion", req.param("notificationId"));
        if (n == null || !String.valueOf(n.get("driverId")).equals(req.param("driverId"))) return code(404, "Notificación no encontrada");
        String message = req.param("message");
        if (message == null || message.isEmpty()) return code(400, "Escribe tu respuesta");
        n.put("respuesta", message);
        n.put("intLeido", "1");
        if (n.get("dteFechaLeida") == null || "".equals(n.get("dteFechaLeida"))) n.put("dteFechaLeida", now());
        return code(200, "Respuesta guardada");
    }

    /** {tripId, responses}: every poll question answered (type 2 with text, the others with a value). */
    @SuppressWarnings("unchecked")
    private Reply savePoll(Request req) {
        String tripId = req.param("tripId");
        Object responses = req.jsonValue("responses");
        if (st.trip(tripId) == null) return refused("No existe el viaje " + tripId);
        if (!(responses instanceof List)) return refused("Faltan las respuestas");
        for (Map<String, Object> q : st.poll) {
            Map<String, Object> r = null;
            for (Object o : (List<?>) responses) {
                if (o instanceof Map && String.valueOf(((Map<?, ?>) o).get("id")).equals(String.valueOf(q.get("id")))) r = (Map<String, Object>) o;
            }
            Object comment = r == null ? null : r.get("commentResponse");
            boolean text = comment != null && !String.valueOf(comment).trim().isEmpty();
            if (r == null || ("2".equals(String.valueOf(q.get("type"))) ? !text : r.get("rankingResponse") == null && !text)) {
                return refused("Falta la respuesta a: " + q.get("description"));
            }
        }
        Map<String, Object> a = st.add(st.pollAnswers, "id");
        a.put("tripId", tripId);
        a.put("responses", responses);
        a.put("fecha", now());
        return Reply.json(Json.obj("data", true, "messages", new ArrayList<Object>()));
    }

    private static Reply refused(String why) {
        return Reply.json(Json.obj("data", false, "messages", Collections.singletonList(why)));
    }

    /** {driverId, requesTypeId, initialDate, endDate ("yyyy-MM-dd"), comment}. */
    private Reply saveHrRequest(Request req) {
        String driverId = req.param("driverId"), from = req.param("initialDate"), to = req.param("endDate");
        Map<String, Object> type = find(st.hrTypes, "id", req.param("requesTypeId"));
        if (st.driver(driverId) == null) return code(404, "Operador no encontrado");
        if (type == null) return code(400, "Tipo de solicitud no válido");
        if (from == null || to == null || !from.matches("\\d{4}-\\d{2}-\\d{2}") || !to.matches("\\d{4}-\\d{2}-\\d{2}") || to.compareTo(from) < 0) {
            return code(400, "Fechas no válidas");
        }
        Map<String, Object> r = st.add(st.hrRequests, "id");
        r.put("driverId", driverId);
        r.put("requestTypeId", type.get("id"));
        r.put("tipo", type.get("description"));
        r.put("initialDate", from);
        r.put("endDate", to);
        r.put("comment", req.param("comment"));
        r.put("estado", "Pendiente");
        r.put("fecha", now());
        return code(200, "Solicitud registrada");
    }

    /** ?intUs=&intCam=&date=yyyy-MM-dd: the diesel records of that truck on that day. */
    private Reply diesel(Request req) {
        String driver = req.param("intUs"), truck = req.param("intCam"), date = req.param("date");
        if (driver == null || truck == null || date == null) return Reply.json(400, Json.obj("message", "Faltan parámetros"));
        if (st.driver(driver) == null) return Reply.json(404, Json.obj("message", "Operador no encontrado"));
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> r : all(st.diesel, "truck", truck)) {
            if (date.equals(r.get("date"))) out.add(r);
        }
        return Reply.json(out);
    }

    private static Reply code(int code, String message) {
        return Reply.json(Json.obj("code", code, "message", message));
    }
}
