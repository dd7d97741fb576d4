/*
 * Replacement for the state's land-records site, which can't be reached from here: a small working
 * server on 127.0.0.1 (com.sun.net.httpserver) that answers the app's requests from its own data
 * file, records-site.json. start() sets the JVM property aaplichwadi.site, the one setting that
 * points CommonData.Maharashtra at it.
 */
package stubs.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class RecordsSite {

    private static final String HOME = "<html><head><title>आपली चावडी</title></head><body>\n"
            + "<h2>आपली चावडी</h2>\n<p>विभाग निवडा</p>\n</body></html>";
    private static final String NO_ENTRY =
            "सदर तालुक्याचे प्रख्यापनाचे काम झाल्या नंतर या गावामध्ये फेरफार घेण्यात आलेला नाही.";
    /** Digits 0 to 9 in a 3 x 5 pixel font, one bit a pixel, the top row first. */
    private static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};

    private static RecordsSite site;
    private final JsonObject data;
    private final HttpServer server;
    /** Session id (the SessionId cookie) to its captcha and the fields of its last accepted search. */
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final Random random = new Random();

    public static synchronized RecordsSite start() throws IOException {
        if (site == null) {
            site = new RecordsSite();
            System.setProperty("aaplichwadi.site", "http://127.0.0.1:" + site.server.getAddress().getPort());
        }
        return site;
    }

    private RecordsSite() throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                RecordsSite.class.getResourceAsStream("/records-site.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The captcha text that the session in this Cookie header was last shown. */
    public String captcha(String cookies) {
        Map<String, String> session = sessions.get(sessionId(cookies));
        return session == null ? null : session.get("captcha");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // As the request gave it: a path such as //aaplichawdi//Home/Index would parse as a host.
        String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/").replaceAll("/$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> session = sessions.get(sessionId(exchange.getRequestHeaders().getFirst("Cookie")));
        try {
            if (path.equals("/aaplichawdi/Home/GetCaptchaImage")) {
                captchaImage(exchange, session);
            } else if (path.startsWith("/aaplichawdi/eMojni/Download/")) {
                JsonObject entry = mojni(path.substring(path.lastIndexOf('/') + 1));
                send(exchange, entry == null ? 404 : 200, "application/pdf", entry == null ? new byte[0] : pdf(entry));
            } else if (path.startsWith("/aaplichawdi/Home/") && !path.endsWith("/Index")) {
                JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                send(exchange, 200, "application/json; charset=utf-8", list(path, request).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                page(exchange, session == null ? HOME : page(path, body, query, session));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/html; charset=utf-8",
                    ("<html><body><h1>Server Error in '/aaplichawdi' Application.</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON lists of the Home controller, each as the app's model classes read them. */
    private JsonArray list(String path, JsonObject request) {
        JsonArray list = new JsonArray();
        switch (path) {
            case "/aaplichawdi/Home/GetDestrict":
            case "/aaplichawdi/Home/eMojniDistrict":
                for (JsonElement zone : data.getAsJsonArray("zones")) {
                    JsonObject copy = zone.getAsJsonObject().deepCopy();
                    StringBuilder details = new StringBuilder();
                    for (JsonElement district : copy.getAsJsonArray("districts")) {
                        details.append(details.length() == 0 ? "" : ", ").append(string(district, "districtName"));
                    }
                    copy.addProperty("zoneDetails", details.toString());
                    list.add(copy);
                }
                return list;
            case "/aaplichawdi/Home/GetTahsil":
                return pairs(children("talukas", string(request, "district_code")), "Tahsilcode", "Tahsilname");
            case "/aaplichawdi/Home/GetVillage":
                return pairs(villages(string(request, "district_code"), string(request, "taluka_code")), "Villagecode", "Villagename");
            case "/aaplichawdi/Home/eMojniTaluka":
                return pairs(children("talukas", mojniDistrict(string(request, "E_distcode"))), "E_Tahsilcode", "E_Tahsilname");
            case "/aaplichawdi/Home/eMojniVillage":
                return pairs(villages(mojniDistrict(string(request, "E_distcode")), string(request, "E_Tahsilcode")),
                        "E_Villagecode", "E_Villagename");
            case "/aaplichawdi/Home/GetPCDistrict":
                for (JsonElement zone : data.getAsJsonArray("zones")) {
                    if (string(zone, "id").equals(string(request, "pcregion_code"))) {
                        return pairs(zone.getAsJsonObject().getAsJsonArray("districts"), "id", "districtName", "distcode", "distname");
                    }
                }
                return list;
            case "/aaplichawdi/Home/GetPCOffice":
                return pairs(children("offices", string(request, "pcdistrict_code")), "officecode", "officename");
            case "/aaplichawdi/Home/GetPCVillage":
                JsonObject office = office(string(request, "pcoffice_code"));
                return pairs(office == null ? new JsonArray() : office.getAsJsonArray("villages"), "villagecode", "villagename");
            default:
                throw new IllegalArgumentException(path);
        }
    }

    /** The pages: the search form's post, the three result pages and the notices. */
    private String page(String path, String body, Map<String, String> query, Map<String, String> session) {
        switch (path) {
            case "/aaplichawdi/Home/Index":
                Map<String, String> search = form(body);
                // A captcha is good for one try.
                if (!search.get("captch").equals(session.remove("captcha"))) {
                    return "\"W\"";
                }
                session.putAll(search);
                return "\"C\"";
            case "/aaplichawdi/SatBara/SatBarainfo":
                return "satbara".equals(session.get("radio")) ? ferfarPage(ferfarVillage(session)) : HOME;
            case "/aaplichawdi/SatBara/shownotice":
            case "/aaplichawdi/SatBara/showStatus":
                JsonObject ferfar = entry(ferfarVillage(session), "ferfar", "number", query.get("mno"));
                return path.endsWith("showStatus")
                        ? "<html><body>\n<h3>फेरफार सद्यस्थिती</h3>\n<p>फेरफार क्रमांक: " + string(ferfar, "number")
                        + "</p>\n<p>सद्यस्थिती: " + string(ferfar, "status") + "</p>\n</body></html>"
                        : "<html><body>\n<h3>फेरफार नोटीस</h3>\n<p>फेरफार क्रमांक: " + string(ferfar, "number")
                        + "</p>\n<p>प्रकार: " + string(ferfar, "type") + "</p>\n<p>दिनांक: " + string(ferfar, "date")
                        + "</p>\n<p>गट क्रमांक: " + string(ferfar, "survey") + "</p>\n</body></html>";
            case "/aaplichawdi/eMojni/MojniInfo":
                return "emojni".equals(session.get("radio")) ? mojniPage(mojniVillage(session)) : HOME;
            case "/aaplichawdi/PropertyCard/PropertyCardinfo":
                return "PC".equals(session.get("radio")) ? propertyCardPage(propertyCardVillage(session)) : HOME;
            case "/aaplichawdi/PropertyCard/shownotice":
                JsonObject entry = entry(propertyCardVillage(session), "entries", "aavak", query.get("inwardno"));
                return "<html><body>\n<h3>मालमत्ता पत्रक नोटीस</h3>\n<p>आवक क्रमांक: " + string(entry, "aavak")
                        + "</p>\n<p>फेरफार क्रमांक: " + string(entry, "number") + "</p>\n<p>प्रकार: " + string(entry, "type")
                        + "</p>\n<p>भू क्रमांक: " + string(entry, "bhu") + "</p>\n</body></html>";
            default:
                return HOME;
        }
    }

    private JsonObject ferfarVillage(Map<String, String> session) {
        return village(villages(session.get("district_code"), session.get("taluka_code")), session.get("village_code"));
    }

    private JsonObject mojniVillage(Map<String, String> session) {
        return village(villages(mojniDistrict(session.get("E_distcode")), session.get("E_Tahsilcode")), session.get("E_Villagecode"));
    }

    private JsonObject propertyCardVillage(Map<String, String> session) {
        return village(office(session.get("pcoffice_code")).getAsJsonArray("villages"), session.get("pcvillage_code"));
    }

    /** The table that SearchResult reads: a centred cell, then rows of seven cells and a link. */
    private static String ferfarPage(JsonObject village) {
        StringBuilder page = new StringBuilder("<html><head><title>सातबारा विषयी</title></head><body>\n<table class=\"table\">\n<tr>\n")
                .append(cell("align=\"center\"", string(village, "name"))).append("</tr>\n<tr>\n<th>विभाग</th>\n<th>अर्ज क्रमांक</th>\n")
                .append("<th>फेरफार क्रमांक</th>\n<th>फेरफार प्रकार</th>\n<th>फेरफार दिनांक</th>\n<th>नोटीस दिनांक</th>\n")
                .append("<th>गट क्रमांक</th>\n<th></th>\n</tr>\n");
        for (JsonElement ferfar : village.getAsJsonArray("ferfar")) {
            page.append("<tr>\n");
            for (String field : new String[]{"department", "application", "number", "type"}) {
                page.append(cell("style=\"padding-left:4px\"", string(ferfar, field)));
            }
            page.append(cell("style=\"padding-left:4px\" class=\"start_date\"", string(ferfar, "date")))
                    .append(cell("style=\"padding-left:4px\" class=\"end_date\"", string(ferfar, "noticeDate")))
                    .append(cell("style=\"padding-left:4px\" class=\"survey_no\"", string(ferfar, "survey")))
                    .append("<td><a href=\"#\">पहा</a></td>\n</tr>\n");
        }
        return page.append("</table>\n</body></html>").toString();
    }

    /** The table that SearchResultMojni reads, each row's notice PDF in a hidden input. */
    private static String mojniPage(JsonObject village) {
        if (village.getAsJsonArray("mojni").size() == 0) {
            return "<html><body>\n<p>" + string(village, "name") + "</p>\n<p>माहिती उपलब्ध नाही</p>\n</body></html>";
        }
        StringBuilder page = new StringBuilder("<html><head><title>ई-मोजणी</title></head><body>\n<h4>मोजणीची नोटीस</h4>\n")
                .append("<table class=\"table\">\n<caption>").append(string(village, "name")).append("</caption>\n<tr>\n")
                .append("<th>मोजणी क्रमांक</th>\n<th>जमीन मालक</th>\n<th>अर्जदार</th>\n<th>नोंदणी दिनांक</th>\n")
                .append("<th>मोजणी दिनांक</th>\n<th>नोटीस</th>\n</tr>\n");
        for (JsonElement mojni : village.getAsJsonArray("mojni")) {
            page.append("<tr>\n");
            for (String field : new String[]{"number", "owner", "applicant", "registered", "measured"}) {
                page.append("<td>").append(string(mojni, field)).append("</td>\n");
            }
            page.append("<td><input type=\"hidden\" value=\"").append(Base64.getEncoder().encodeToString(pdf(mojni.getAsJsonObject())))
                    .append("\"><a href=\"#\">पहा</a></td>\n</tr>\n");
        }
        return page.append("</table>\n</body></html>").toString();
    }

    /**
     * The table that SearchResultPropertyCard reads: a centred cell, rows with a cell for each date
     * that the entry has, left empty where that date is blank, and a note whose two-row cell ends
     * the part that is read.
     */
    private static String propertyCardPage(JsonObject village) {
        if (village.getAsJsonArray("entries").size() == 0) {
            return "<html><body>\n<p>" + NO_ENTRY + "</p>\n</body></html>";
        }
        StringBuilder page = new StringBuilder("<html><head><title>मालमत्ता पत्रक</title></head><body>\n<table class=\"table\">\n<tr>\n")
                .append(cell("align=\"center\"", string(village, "name"))).append("</tr>\n<tr>\n<th>विभाग</th>\n<th>अर्ज क्रमांक</th>\n")
                .append("<th>आवक क्रमांक</th>\n<th>फेरफार क्रमांक</th>\n<th>फेरफार प्रकार</th>\n<th colspan=\"2\">दिनांक</th>\n")
                .append("<th>भू क्रमांक</th>\n<th></th>\n</tr>\n");
        for (JsonElement entry : village.getAsJsonArray("entries")) {
            page.append("<tr>\n");
            for (String field : new String[]{"department", "application", "aavak", "number", "type", "date", "lastDate", "bhu"}) {
                if (entry.getAsJsonObject().has(field)) {
                    page.append(cell("style=\"padding-left:4px\"", string(entry, field)));
                }
            }
            page.append("<td><a href=\"#\">पहा</a></td>\n</tr>\n");
        }
        return page.append("</table>\n<table class=\"table\">\n<tr>\n<td rowspan=\"2\">")
                .append("टीप: फेरफार मंजूर झाल्यावर मालमत्ता पत्रक अद्ययावत होते.</td>\n</tr>\n</table>\n</body></html>").toString();
    }

    /** A cell as the site's templates write it: the value on a line of its own, indented. */
    private static String cell(String attributes, String value) {
        return "<td " + attributes + ">\n        " + value + "\n</td>\n";
    }

    /** A one-page PDF notice written from the mojni entry. */
    private static byte[] pdf(JsonObject mojni) {
        String text = "BT /F1 16 Tf 50 780 Td 24 TL (E-Mojni notice) Tj T* /F1 12 Tf (Mojni number: " + string(mojni, "number")
                + ") Tj T* (Registered: " + string(mojni, "registered") + ") Tj T* (Measurement: " + string(mojni, "measured") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 595 842] >>",
                "<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Five random digits, kept in the session (a new one where the request has none), as a PNG. */
    private void captchaImage(HttpExchange exchange, Map<String, String> session) throws IOException {
        if (session == null) {
            String id = UUID.randomUUID().toString();
            session = new ConcurrentHashMap<>();
            sessions.put(id, session);
            exchange.getResponseHeaders().add("Set-Cookie", "SessionId=" + id + "; Path=/");
        }
        StringBuilder text = new StringBuilder();
        int scale = 6;
        BufferedImage image = new BufferedImage(5 * 4 * scale + scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xF0F0E0);
            }
        }
        for (int d = 0; d < 5; d++) {
            int digit = random.nextInt(10);
            text.append(digit);
            for (int bit = 0; bit < 15; bit++) {
                if ((DIGITS[digit] >> (14 - bit) & 1) == 1) {
                    for (int x = 0; x < scale; x++) {
                        for (int y = 0; y < scale; y++) {
                            image.setRGB((d * 4 + 1 + bit % 3) * scale + x, (1 + bit / 3) * scale + y, 0x203060);
                        }
                    }
                }
            }
        }
        session.put("captcha", text.toString());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private JsonArray children(String list, String key) {
        JsonArray children = key == null ? null : data.getAsJsonObject(list).getAsJsonArray(key);
        return children == null ? new JsonArray() : children;
    }

    private JsonArray villages(String district, String taluka) {
        JsonObject found = null;
        for (JsonElement element : children("talukas", district)) {
            if (string(element, "code").equals(taluka)) {
                found = element.getAsJsonObject();
            }
        }
        return found == null ? new JsonArray() : found.getAsJsonArray("villages");
    }

    private static JsonObject village(JsonArray villages, String code) {
        return entry(villages, "code", code);
    }

    /** e-Mojni names a district by two digits: "08" is district 8; "8" is none. */
    private String mojniDistrict(String code) {
        for (JsonElement zone : data.getAsJsonArray("zones")) {
            for (JsonElement district : zone.getAsJsonObject().getAsJsonArray("districts")) {
                if (String.format("%02d", district.getAsJsonObject().get("id").getAsInt()).equals(code)) {
                    return string(district, "id");
                }
            }
        }
        return null;
    }

    private JsonObject office(String code) {
        for (Map.Entry<String, JsonElement> district : data.getAsJsonObject("offices").entrySet()) {
            for (JsonElement office : district.getValue().getAsJsonArray()) {
                if (string(office, "code").equals(code)) {
                    return office.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject mojni(String number) {
        for (Map.Entry<String, JsonElement> district : data.getAsJsonObject("talukas").entrySet()) {
            for (JsonElement taluka : district.getValue().getAsJsonArray()) {
                for (JsonElement village : taluka.getAsJsonObject().getAsJsonArray("villages")) {
                    for (JsonElement mojni : village.getAsJsonObject().getAsJsonArray("mojni")) {
                        if (string(mojni, "number").equals(number)) {
                            return mojni.getAsJsonObject();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static JsonObject entry(JsonObject village, String list, String field, String value) {
        return entry(village.getAsJsonArray(list), field, value);
    }

    private static JsonObject entry(JsonArray list, String field, String value) {
        for (JsonElement element : list) {
            if (string(element, field).equals(value)) {
                return element.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException(field + " " + value);
    }

    private static JsonArray pairs(JsonArray list, String code, String name) {
        return pairs(list, "code", "name", code, name);
    }

    /** Each element's code and name fields, under the names the app's model reads. */
    private static JsonArray pairs(JsonArray list, String codeField, String nameField, String code, String name) {
        JsonArray pairs = new JsonArray();
        for (JsonElement element : list) {
            JsonObject pair = new JsonObject();
            pair.addProperty(code, string(element, codeField));
            pair.addProperty(name, string(element, nameField));
            pairs.add(pair);
        }
        return pairs;
    }

    private static String string(JsonElement object, String field) {
        JsonElement value = object.getAsJsonObject().get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String sessionId(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("SessionId=")) {
                    return cookie.trim().substring("SessionId=".length());
                }
            }
        }
        return "";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static void page(HttpExchange exchange, String page) throws IOException {
        boolean answer = page.startsWith("\"");
        send(exchange, 200, answer ? "application/json; charset=utf-8" : "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
