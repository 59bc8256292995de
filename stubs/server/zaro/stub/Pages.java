// Part of the stand-in for the company's backend (stubs/server), see StubServer.
package zaro.stub;

import zaro.stub.StubServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static zaro.stub.StubState.all;

/**
 * Part of the stand-in for the company's backend: the pages the app shows in its web screens
 * (BASE_URL + "/views/*.php?driverId=" or "?tripId=", plain HTML computed from the data, 404 for
 * an unknown id), the on-time deliveries report (the report's own path, the driver id inside its
 * "params"), and the files under "/updates/": the privacy notice PDF and notification pictures.
 */
final class Pages {

    /** The report's path as EntregasATiempoActivity builds it (the host is a setting). */
    private static final String REPORT = "/u/0/reporting/19i0wOCmYYEGAsmqzUi1jxZSZgIuhkRuA/page/H6RVB";

    private final StubState st;

    Pages(StubState st) {
        this.st = st;
    }

    Reply handle(String path, Request req) {
        if (path.equals("/updates/aviso_privacidad_zaromovil.pdf")) return new Reply(200, "application/pdf", pdf());
        if (path.startsWith("/updates/") && path.endsWith(".png")) return new Reply(200, "image/png", png());
        if (path.equals(REPORT)) return onTime(req);
        if (!path.startsWith("/views/")) return null;
        String page = path.substring("/views/".length());
        if (page.equals("trc_contact_directory.php")) {
            if (req.param("apiKey") == null || req.param("apiKey").isEmpty()) return Reply.html(401, html("Sin acceso", "Falta apiKey.", null));
            List<String[]> rows = new ArrayList<String[]>();
            for (Map<String, Object> c : st.contacts) rows.add(row(c, "nombre", "puesto", "telefono", "correo"));
            return table("Directorio de contactos", null, rows, "Nombre", "Puesto", "Teléfono", "Correo");
        }
        if (page.startsWith("trc_route_")) {
            Map<String, Object> t = st.trip(id(req, "tripId"));
            return t == null ? notFound("viaje", id(req, "tripId")) : route(page, t);
        }
        Map<String, Object> d = st.driver(id(req, "driverId"));
        return d == null ? notFound("operador", id(req, "driverId")) : driverPage(page, d);
    }

    /** The id in the query without the "/" some screens add after it ("tripId=1001/"). */
    private static String id(Request req, String name) {
        String v = req.param(name);
        return v == null ? null : v.replaceAll("/+$", "");
    }

    private Reply route(String page, Map<String, Object> t) {
        String title = "Viaje " + t.get("id") + ": " + t.get("origen") + " - " + t.get("destino");
        List<Map<String, Object>> stops = StubState.stops(t);
        List<String[]> rows = new ArrayList<String[]>();
        switch (page) {
            case "trc_route_map.php":
                rows.add(new String[]{"Origen", String.valueOf(t.get("origen")), "", ""});
                for (Map<String, Object> s : stops) rows.add(new String[]{"Parada", (String) s.get("name"), (String) s.get("address"), (String) s.get("date")});
                rows.add(new String[]{"Destino", String.valueOf(t.get("destino")), "", String.valueOf(t.get("eta"))});
                return table("Mapa de ruta", title, rows, "Punto", "Lugar", "Dirección", "Cita");
            case "trc_route_gas_stations.php":
                for (Map<String, Object> g : all(st.stations, "tripId", t.get("id"))) rows.add(row(g, "nombre", "direccion", "km", "precio"));
                return table("Gasolineras en la ruta", title, rows, "Estación", "Dirección", "Km", "Precio diésel");
            case "trc_route_driving_directions.php":
                rows.add(new String[]{"1", "Sal de " + t.get("origen")});
                for (Map<String, Object> s : stops) rows.add(new String[]{String.valueOf(rows.size() + 1), "Continúa a " + s.get("name") + ", " + s.get("address")});
                rows.add(new String[]{String.valueOf(rows.size() + 1), "Llega a " + t.get("destino")});
                return table("Indicaciones de manejo", title, rows, "Paso", "Indicación");
            default:
                return null;
        }
    }

    private Reply driverPage(String page, Map<String, Object> d) {
        String who = d.get("strNombreChofer") + " " + d.get("strApellidoPaterno") + " (" + d.get("intIdChofer") + ")";
        List<Map<String, Object>> trips = all(st.trips, "driverId", d.get("intIdChofer"));
        List<String[]> rows = new ArrayList<String[]>();
        switch (page) {
            case "channels.php":
                for (Map<String, Object> m : st.drivers) {
                    rows.add(new String[]{m.get("strNombreChofer") + " " + m.get("strApellidoPaterno"), String.valueOf(m.get("strCamion")), "canal-" + m.get("intIdChofer")});
                }
                return table("Transmisión del equipo", who + ", tu canal: canal-" + d.get("intIdChofer"), rows, "Operador", "Camión", "Canal");
            case "trc_stays.php":
                for (Map<String, Object> t : trips) {
                    for (Map<String, Object> s : StubState.stops(t)) {
                        rows.add(new String[]{String.valueOf(t.get("id")), (String) s.get("name"), (String) s.get("date"), s.get("llegada") == null ? "Pendiente" : (String) s.get("llegada")});
                    }
                }
                return table("Estancias", who, rows, "Viaje", "Lugar", "Cita", "Llegada");
            case "trc_payroll.php": {
                double total = 0;
                for (Map<String, Object> t : trips) {
                    rows.add(new String[]{String.valueOf(t.get("id")), String.valueOf(t.get("fecha")), t.get("origen") + " - " + t.get("destino"), money(t.get("pago"))});
                    total += amount(t.get("pago"));
                }
                return table("Nómina", who + ", total " + money(total), rows, "Viaje", "Fecha", "Ruta", "Pago");
            }
            case "trc_payroll_week.php": {
                Map<String, double[]> weeks = new TreeMap<String, double[]>();
                for (Map<String, Object> t : trips) {
                    LocalDate day = LocalDate.parse(String.valueOf(t.get("fecha")).substring(0, 10));
                    String week = day.get(IsoFields.WEEK_BASED_YEAR) + "-S" + day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
                    double[] w = weeks.computeIfAbsent(week, k -> new double[2]);
                    w[0]++;
                    w[1] += amount(t.get("pago"));
                }
                for (Map.Entry<String, double[]> w : weeks.entrySet()) rows.add(new String[]{w.getKey(), String.valueOf((int) w.getValue()[0]), money(w.getValue()[1])});
                return table("Nómina por semana", who, rows, "Semana", "Viajes", "Total");
            }
            case "trc_payroll_detail.php":
                for (Map<String, Object> t : trips) {
                    double spent = 0;
                    for (Map<String, Object> e : all(st.expenses, "viaje", t.get("id"))) spent += amount(e.get("intMonto"));
                    rows.add(new String[]{String.valueOf(t.get("id")), money(t.get("pago")), money(spent), money(amount(t.get("pago")) - spent)});
                }
                return table("Desglose de nómina", who, rows, "Viaje", "Pago", "Gastos", "Neto");
            case "trc_update_profile.php":
                rows.add(new String[]{"Nombre", d.get("strNombreChofer") + " " + d.get("strApellidoPaterno") + " " + d.get("strApellidoMaterno")});
                rows.add(new String[]{"Teléfono", String.valueOf(d.get("strTelefono"))});
                rows.add(new String[]{"Correo", String.valueOf(d.get("strCorreoChofer"))});
                rows.add(new String[]{"Camión", String.valueOf(d.get("strCamion"))});
                rows.add(new String[]{"Licencia", String.valueOf(d.get("licencia"))});
                return table("Actualizar mis datos", who, rows, "Dato", "Valor");
            case "trc_change_seal.php":
                for (Map<String, Object> t : trips) {
                    if (!"7".equals(t.get("intStatusChofer"))) rows.add(new String[]{String.valueOf(t.get("id")), String.valueOf(t.get("trailer")), String.valueOf(t.get("sello"))});
                }
                return table("Cambio de sello", who, rows, "Viaje", "Caja", "Sello actual");
            case "trc_trailer_issues.php":
                return issues("Fallas de la caja", who, d, "caja");
            case "trc_unit_issues.php":
                return issues("Fallas de la unidad", who, d, "tractor");
            case "trc_driver_reports.php":
                for (Map<String, Object> i : all(st.issues, "driverId", d.get("intIdChofer"))) {
                    rows.add(new String[]{(String) i.get("fecha"), "Falla de " + i.get("unidad") + " " + i.get("numero"), (String) i.get("descripcion")});
                }
                for (Map<String, Object> a : all(st.sosAlerts, "driverId", d.get("intIdChofer"))) {
                    rows.add(new String[]{(String) a.get("fecha"), "SOS " + a.get("id"), a.get("lat") == null ? "Sin posición" : "Posición " + a.get("lat") + ", " + a.get("lon")});
                }
                return table("Reportes del operador", who, rows, "Fecha", "Reporte", "Detalle");
            case "trc_stops_available.php":
                for (Map<String, Object> t : trips) {
                    for (Map<String, Object> g : all(st.stations, "tripId", t.get("id"))) rows.add(row(g, "nombre", "direccion", "lugares"));
                }
                return table("Paradas disponibles", who, rows, "Lugar", "Dirección", "Lugares libres");
            case "trc_dot.php":
                rows.add(new String[]{"Operador", who});
                rows.add(new String[]{"Licencia", String.valueOf(d.get("licencia"))});
                rows.add(new String[]{"Vigencia", String.valueOf(d.get("licenciaVence"))});
                rows.add(new String[]{"Camión", String.valueOf(d.get("strCamion"))});
                return table("Información DOT", who, rows, "Dato", "Valor");
            case "trc_requests_rh.php":
                for (Map<String, Object> r : all(st.hrRequests, "driverId", d.get("intIdChofer"))) {
                    rows.add(row(r, "fecha", "tipo", "initialDate", "endDate", "comment", "estado"));
                }
                return table("Solicitudes realizadas", who, rows, "Fecha", "Tipo", "Desde", "Hasta", "Comentario", "Estado");
            default:
                return null;
        }
    }

    private Reply issues(String title, String who, Map<String, Object> d, String unidad) {
        List<String[]> rows = new ArrayList<String[]>();
        for (Map<String, Object> i : all(st.issues, "driverId", d.get("intIdChofer"))) {
            if (unidad.equals(i.get("unidad"))) rows.add(row(i, "fecha", "numero", "descripcion", "estado"));
        }
        return table(title, who, rows, "Fecha", "Unidad", "Falla", "Estado");
    }

    /**
     * The on-time deliveries report: the driver id is what follows "IN" in the doubly encoded
     * params ({"df4":"include%EE%80%801%EE%80%80IN%EE%80%80<id>"}).
     */
    private Reply onTime(Request req) {
        String params = Request.percent(String.valueOf(req.query.get("params")));
        Matcher m = Pattern.compile("IN\uE000([^\"]+)").matcher(params);
        Map<String, Object> d = m.find() ? st.driver(m.group(1)) : null;
        if (d == null) return notFound("operador", params);
        List<String[]> rows = new ArrayList<String[]>();
        int onTime = 0;
        for (Map<String, Object> t : all(st.trips, "driverId", d.get("intIdChofer"))) {
            if (t.get("fechaFin") == null) continue;
            boolean ok = t.get("limite") == null || String.valueOf(t.get("fechaFin")).compareTo((String) t.get("limite")) <= 0;
            if (ok) onTime++;
            rows.add(new String[]{String.valueOf(t.get("id")), t.get("limite") == null ? "Sin límite" : (String) t.get("limite"), (String) t.get("fechaFin"), ok ? "Sí" : "No"});
        }
        String who = d.get("strNombreChofer") + " " + d.get("strApellidoPaterno") + " (" + d.get("intIdChofer") + ")";
        return table("Entregas a tiempo", who + ": " + onTime + " de " + rows.size() + " a tiempo", rows, "Viaje", "Límite", "Entrega", "A tiempo");
    }

    private static String[] row(Map<String, Object> m, String... keys) {
        String[] r = new String[keys.length];
        for (int k = 0; k < keys.length; k++) r[k] = String.valueOf(m.get(keys[k]));
        return r;
    }

    private static double amount(Object v) {
        return v == null ? 0 : Double.parseDouble(String.valueOf(v));
    }

    private static String money(Object v) {
        return String.format(java.util.Locale.US, "$%,.2f", v instanceof Double ? (Double) v : amount(v));
    }

    private static Reply notFound(String what, String id) {
        return Reply.html(404, html("No encontrado", "No existe el " + what + " " + id + ".", null));
    }

    private static Reply table(String title, String intro, List<String[]> rows, String... head) {
        StringBuilder b = new StringBuilder("<table border=\"1\"><tr>");
        for (String h : head) b.append("<th>").append(esc(h)).append("</th>");
        b.append("</tr>");
        for (String[] r : rows) {
            b.append("<tr>");
            for (String c : r) b.append("<td>").append(esc(c)).append("</td>");
            b.append("</tr>");
        }
        b.append("</table>");
        if (rows.isEmpty()) b.append("<p>Sin registros.</p>");
        return Reply.html(200, html(title, intro, b.toString()));
    }

    private static String html(String title, String intro, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + (intro == null ? "" : "<p>" + esc(intro) + "</p>")
                + (body == null ? "" : body) + "</body></html>";
    }

    private static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A one-page PDF with the notice's title and one line, offsets computed. */
    static byte[] pdf() {
        String text = "BT /F1 18 Tf 72 720 Td (Aviso de privacidad) Tj /F1 11 Tf 0 -28 Td "
                + "(Tus datos se usan solo para operar tus viajes y tu registro.) Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int k = 0; k < objects.length; k++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
        }
        int start = b.length();
        b.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 64x64 blue PNG. */
    static byte[] png() {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < 64; y++) {
                    z.write(0);
                    for (int x = 0; x < 64; x++) z.write(new byte[]{0x1E, (byte) 0x88, (byte) 0xE5});
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(out);
            o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(o, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
            chunk(o, "IDAT", pixels.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
