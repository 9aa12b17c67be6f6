/*
 * STAND-IN for the check-in plugin of the WordPress sites the EventCheckins app signs in to: the plugin's REST API
 * (POST <site>/wp-json/lanvator/v1/<request>, form fields param2, param3, ..., headers username/password) and the same
 * requests over XML-RPC (<site>/xmlrpc.php and <site>/rpc_requests.php, method lanvator.<request>, arguments
 * [username, password, param2, ...] either as one <array> or flat, answered by one <string> holding the JSON text).
 * It is not the real plugin: it keeps the sites of a sample data file (checkinserver/sample-site.json, a classpath
 * resource beside this class) in memory, does the work from that data, serves the app logo as a placeholder PNG, and
 * answers every application outcome with HTTP 200 and JSON, as the app expects. It listens on 127.0.0.1 only.
 * Tests: CheckinServer s = CheckinServer.start(0); ... s.getBaseUrl() + "/site1" ...; s.stop();
 * Runs: java checkinserver.CheckinServer [port]   (or -Dcheckin.port=...; default 8089)
 */
package checkinserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class CheckinServer {
    public static final String SAMPLE_DATA = "/checkinserver/sample-site.json";
    private static final String SAMPLE_FILE = "stubs/server/resources" + SAMPLE_DATA;
    private static final String REST_PREFIX = "/wp-json/lanvator/v1/";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, CheckinSite> sites = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();

    private CheckinServer(int port, String data) throws IOException, JSONException {
        JSONObject root = new JSONObject(fillDates(data, LocalDate.now(ZoneOffset.UTC)));
        JSONArray us = root.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) users.put(us.getJSONObject(i).getString("username"), us.getJSONObject(i));
        JSONArray ss = root.getJSONArray("sites");
        Map<String, JSONObject> byPath = new HashMap<>();
        for (int i = 0; i < ss.length(); i++) {
            JSONObject s = ss.getJSONObject(i);
            byPath.put(s.getString("path"), s);
            JSONObject source = s.has("copy_of") ? byPath.get(s.getString("copy_of")) : s;
            sites.put(s.getString("path"), new CheckinSite(s, source, users));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the stand-in with the sample site on 127.0.0.1:port (0 = a free port). */
    public static CheckinServer start(int port) throws IOException {
        return start(port, readSampleData());
    }

    /** Starts the stand-in with the given data file text (same layout as sample-site.json). */
    public static CheckinServer start(int port, String data) throws IOException {
        try {
            return new CheckinServer(port, data);
        } catch (JSONException e) {
            throw new IOException("bad check-in server data: " + e.getMessage(), e);
        }
    }

    private static String readSampleData() throws IOException {
        try (InputStream in = CheckinServer.class.getResourceAsStream(SAMPLE_DATA)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get(SAMPLE_FILE)), StandardCharsets.UTF_8); // run from the repo root
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    /** The URL the app signs in with, e.g. getSiteUrl("/site1"). */
    public String getSiteUrl(String sitePath) { return getBaseUrl() + sitePath; }

    public List<String> getSitePaths() { return new ArrayList<>(sites.keySet()); }

    /** A copy of a ticket's current state (by ticket id or formatted number), or null. */
    public JSONObject getTicket(String sitePath, String code) throws JSONException {
        return sites.get(sitePath).ticket(code);
    }

    /** Answers a request in-process, as the REST endpoint would (params are param2, param3, ...). */
    public String answer(String sitePath, String request, String user, String password, String... params)
            throws JSONException {
        return sites.get(sitePath).answer(request, user, password, Arrays.asList(params), "127.0.0.1:" + getPort());
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- HTTP ---------------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            byte[] body = ex.getRequestBody().readAllBytes();
            CheckinSite site = null;
            for (CheckinSite s : sites.values()) if (path.startsWith(s.path + "/")) site = s;
            String rest = site == null ? path : path.substring(site.path.length());
            if (site == null) {
                if (path.equals("/")) send(ex, 200, "text/plain; charset=UTF-8", describe(getBaseUrl()));
                else send(ex, 404, "text/plain", "Not found");
            } else if (rest.startsWith(REST_PREFIX) && method.equals("POST") && site.rest) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                List<String> params = new ArrayList<>();
                for (int i = 2; form.containsKey("param" + i); i++) params.add(form.get("param" + i));
                String json = site.answer(rest.substring(REST_PREFIX.length()), ex.getRequestHeaders().getFirst("username"),
                        ex.getRequestHeaders().getFirst("password"), params, host);
                if (json != null) send(ex, 200, "application/json; charset=UTF-8", json);
                else send(ex, 404, "application/json; charset=UTF-8", "{\"code\":\"rest_no_route\",\"message\":"
                        + "\"No route was found matching the URL and request method.\",\"data\":{\"status\":404}}");
            } else if ((rest.equals("/xmlrpc.php") || rest.equals("/rpc_requests.php")) && method.equals("POST")) {
                send(ex, 200, "text/xml; charset=UTF-8", xmlRpc(site, body, host));
            } else if (method.equals("GET") && rest.endsWith(".png")) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                byte[] png = png(site.settings.optString("app_color", "#1E73BE"));
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(png); }
            } else { // includes the REST path of an XML-RPC-only site: no JSON there
                send(ex, 404, "text/html; charset=UTF-8", "<html><body><h1>Not Found</h1></body></html>");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", "check-in server stand-in error: " + e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    // ---- XML-RPC ------------------------------------------------------------------------------------------------

    private static String xmlRpc(CheckinSite site, byte[] body, String host) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (Exception ignored) { }
        Element call = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element name = child(call, "methodName"), params = child(call, "params");
        List<Object> args = new ArrayList<>();
        if (params != null) for (Element p : children(params, "param")) args.add(value(child(p, "value")));
        if (args.size() == 1 && args.get(0) instanceof List) args = castList(args.get(0)); // the app's list wrapper
        List<String> a = new ArrayList<>();
        for (Object o : args) a.add(String.valueOf(o));
        String method = name == null ? "" : name.getTextContent().trim();
        String json = !method.startsWith("lanvator.") ? null : site.answer(method.substring(9),
                a.size() > 0 ? a.get(0) : "", a.size() > 1 ? a.get(1) : "", a.subList(Math.min(2, a.size()), a.size()), host);
        if (json == null) {
            return "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name><value><int>"
                    + "-32601</int></value></member><member><name>faultString</name><value><string>server error. requested "
                    + "method " + escape(method) + " does not exist.</string></value></member></struct></value></fault>"
                    + "</methodResponse>";
        }
        return "<?xml version=\"1.0\"?><methodResponse><params><param><value><string>" + escape(json)
                + "</string></value></param></params></methodResponse>";
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object o) { return (List<Object>) o; }

    /** An XML-RPC value: an array becomes a List, a struct its text, anything else its text. */
    private static Object value(Element v) {
        if (v == null) return "";
        Element typed = null;
        for (Node n = v.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) typed = (Element) n;
        if (typed == null) return v.getTextContent();
        if (!typed.getTagName().equals("array")) return typed.getTextContent();
        List<Object> list = new ArrayList<>();
        Element data = child(typed, "data");
        if (data != null) for (Element e : children(data, "value")) list.add(value(e));
        return list;
    }

    private static Element child(Element parent, String tag) {
        List<Element> all = children(parent, tag);
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) out.add((Element) n);
        return out;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- data file date tokens and the placeholder logo ---------------------------------------------------------

    /**
     * "${ts:+N@HH:MM}" (a whole quoted token) becomes an integer: epoch seconds of today+N days at HH:MM as if UTC
     * (default 12:00). ${date:+N}, ${day:+N}, ${month:+N}, ${year:+N} (and ${ts:..} inside longer text) become text.
     */
    static String fillDates(String text, LocalDate today) {
        Matcher m = Pattern.compile("(\")?\\$\\{(ts|date|day|month|year):([+-]?\\d+)(?:@(\\d{1,2}):(\\d{2}))?\\}(\")?")
                .matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            LocalDate d = today.plusDays(Long.parseLong(m.group(3).replace("+", "")));
            String q1 = m.group(1) == null ? "" : "\"", q2 = m.group(6) == null ? "" : "\"", v;
            switch (m.group(2)) {
                case "ts":
                    v = "" + d.atTime(m.group(4) == null ? 12 : Integer.parseInt(m.group(4)),
                            m.group(5) == null ? 0 : Integer.parseInt(m.group(5))).toEpochSecond(ZoneOffset.UTC);
                    if (!q1.isEmpty() && !q2.isEmpty()) q1 = q2 = ""; // a whole quoted token becomes a JSON integer
                    break;
                case "date": v = d.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH)); break;
                case "day": v = "" + d.getDayOfMonth(); break;
                case "month": v = d.format(DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH)); break;
                default: v = "" + d.getYear();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(q1 + v + q2));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** A 32x32 PNG in the given colour with a white frame (no java.awt). */
    static byte[] png(String hex) throws IOException {
        int rgb;
        try { rgb = Integer.parseInt(hex.replace("#", "").trim(), 16); } catch (NumberFormatException e) { rgb = 0x1E73BE; }
        int size = 32;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                boolean frame = x < 3 || y < 3 || x >= size - 3 || y >= size - 3;
                int c = frame ? 0xFFFFFF : rgb;
                raw.write(c >> 16 & 0xFF); raw.write(c >> 8 & 0xFF); raw.write(c & 0xFF);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(raw.toByteArray()); }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] ihdr = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0}; // 8-bit RGB
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---- command line -------------------------------------------------------------------------------------------

    private String describe(String base) {
        StringBuilder sb = new StringBuilder("Check-in server stand-in (the site check-in plugin's REST and XML-RPC API)\n");
        for (CheckinSite s : sites.values())
            sb.append("  site ").append(base).append(s.path).append(s.rest ? "   (REST + XML-RPC)" : "   (XML-RPC only)")
                    .append('\n');
        for (JSONObject u : users.values())
            sb.append("  user ").append(u.optString("username")).append(" / ").append(u.optString("password")).append('\n');
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("checkin.port", "8089"));
        CheckinServer server = start(port);
        System.out.print(server.describe(server.getBaseUrl()));
        System.out.println("Listening on " + server.getBaseUrl() + " (Ctrl+C to stop)");
    }
}
