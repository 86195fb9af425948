/*
 * Serves the app store API over HTTP on 127.0.0.1. handle merges query and POST form fields,
 * dispatches on the last path segment to an endpoint method, and sends the JSON envelope that ok
 * or error builds. Endpoints read the shared data object, and authCodeVerify also writes to it,
 * binding a code to an sn under a lock on the codes object, since four pool threads serve
 * requests. download returns a zip whose stored entry is random bytes seeded from id and version,
 * so the same request gives the same bytes. Callers start an instance, pass baseUrl to the client
 * and stop it when done.
 */
package backend;

/*
 * Stand-in for the app store backend, which is not part of this repository. A small HTTP server
 * on 127.0.0.1 that answers every endpoint the app calls under /app-store/api/ (and download.php
 * beside it), computing each answer from the request and from a data file (backend-data.json:
 * apps with versions and categories, announcements, the ICP number, the app's own latest version,
 * managed devices, auth codes, the privacy text). Device reports and auth-code bindings are kept
 * in memory. Run on its own: see the README.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubBackend {

    private final HttpServer server;
    private final JsonObject data;
    private final Gson gson = new Gson();
    /** Reports received, by the sn they carried: every form field, apps parsed as JSON. */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();

    private StubBackend(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app-store/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The data file shipped beside this class, parsed afresh, so each caller may change its own copy. */
    public static JsonObject defaultData() {
        InputStream in = StubBackend.class.getResourceAsStream("/backend-data.json");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static StubBackend start(int port, JsonObject data) throws IOException {
        return new StubBackend(port, data);
    }

    public JsonObject data() {
        return data;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app-store/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubBackend backend = start(port, defaultData());
        System.out.println("Backend stand-in listening at " + backend.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/app-store/download.php")) {
                download(ex, q);
                return;
            }
            if (!path.equals("/app-store/api/" + name)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject body;
            switch (name) {
                case "app_list.php": body = appList(q); break;
                case "category_list.php": body = categoryList(); break;
                case "announcement_list.php": body = announcements(); break;
                case "app_detail.php": body = appDetail(q); break;
                case "app_version.php": body = appVersion(q); break;
                case "device_report.php": body = deviceReport(q); break;
                case "auth_code_verify.php": body = authCodeVerify(q); break;
                case "privacy_policy.php": body = privacyPolicy(); break;
                default:
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- endpoints ----

    private JsonObject appList(Map<String, String> q) {
        String category = q.getOrDefault("category", "");
        String search = q.getOrDefault("search", "").toLowerCase();
        JsonArray matching = new JsonArray();
        if (!flag("blocked")) {
            for (JsonElement e : data.getAsJsonArray("apps")) {
                JsonObject app = e.getAsJsonObject();
                if (!category.isEmpty() && !category.equals(str(app, "category"))) continue;
                if (!search.isEmpty() && !str(app, "name").toLowerCase().contains(search)) continue;
                matching.add(listItem(app));
            }
        }
        int pageSize = data.get("page_size").getAsInt();
        int totalPages = (matching.size() + pageSize - 1) / pageSize;
        int page = Math.max(1, Math.min(parseInt(q.get("page"), 1), Math.max(totalPages, 1)));
        JsonArray pageItems = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(page * pageSize, matching.size()); i++) {
            pageItems.add(matching.get(i));
        }
        JsonObject body = ok(pageItems);
        body.addProperty("page", page);
        body.addProperty("total_pages", totalPages);
        return body;
    }

    private JsonObject categoryList() {
        JsonArray names = new JsonArray();
        if (!flag("blocked")) {
            for (JsonElement e : data.getAsJsonArray("apps")) {
                JsonElement category = e.getAsJsonObject().get("category");
                if (!names.contains(category)) names.add(category);
            }
        }
        JsonObject body = ok(names);
        body.addProperty("show_all", flag("show_all"));
        body.addProperty("blocked", flag("blocked"));
        return body;
    }

    private JsonObject announcements() {
        JsonObject body = ok(data.get("announcements"));
        body.add("beian", data.get("beian"));
        return body;
    }

    private JsonObject appDetail(Map<String, String> q) {
        JsonObject app = findApp(q.get("id"));
        if (app == null) return error(404, "应用不存在");
        JsonArray versions = new JsonArray();
        for (JsonElement v : app.getAsJsonArray("versions")) {
            versions.add(versionItem(app, v.getAsJsonObject()));
        }
        JsonObject body = ok(listItem(app));
        body.add("versions", versions);
        return body;
    }

    private JsonObject appVersion(Map<String, String> q) {
        JsonObject latest = data.getAsJsonObject("latest");
        boolean hasUpdate = latest.get("version_code").getAsInt() > parseInt(q.get("version_code"), 0);
        JsonObject d = new JsonObject();
        d.addProperty("has_update", hasUpdate);
        d.addProperty("force", hasUpdate && latest.get("force").getAsBoolean());
        d.add("version_name", latest.get("version_name"));
        d.add("changelog", latest.get("changelog"));
        d.addProperty("url", hasUpdate ? "download.php?id=self&version=" + str(latest, "version_name") : "");
        return ok(d);
    }

    private JsonObject deviceReport(Map<String, String> q) {
        String sn = q.getOrDefault("sn", "");
        if (sn.isEmpty()) return error(400, "缺少 sn");
        JsonObject record = new JsonObject();
        for (Map.Entry<String, String> field : q.entrySet()) {
            if (field.getKey().equals("apps")) record.add("apps", JsonParser.parseString(field.getValue()));
            else record.addProperty(field.getKey(), field.getValue());
        }
        devices.put(sn, record);

        JsonObject managed = data.getAsJsonObject("managed_devices").getAsJsonObject(sn);
        JsonObject d = new JsonObject();
        d.addProperty("reported", true);
        d.addProperty("is_added", managed == null ? 0 : 1);
        d.addProperty("provider_name", managed == null ? "" : str(managed, "provider_name"));
        JsonObject channel = new JsonObject();
        channel.addProperty("enabled", managed != null && managed.get("channel_enabled").getAsBoolean());
        d.add("channel", channel);
        return ok(d);
    }

    private JsonObject authCodeVerify(Map<String, String> q) {
        String sn = q.getOrDefault("sn", "");
        String code = q.getOrDefault("auth_code", "").replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        JsonObject codes = data.getAsJsonObject("auth_codes");
        String status;
        synchronized (codes) {
            if (!codes.has(code)) {
                status = "invalid";
            } else if (!str(codes, code).isEmpty() && !str(codes, code).equals(sn)) {
                status = "used";
            } else {
                codes.addProperty(code, sn);
                status = "ok";
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("status", status);
        return ok(d);
    }

    private JsonObject privacyPolicy() {
        JsonObject d = new JsonObject();
        d.add("content", data.get("privacy"));
        return ok(d);
    }

    /** An APK for that app and version: a zip whose stored entry is over 100 KB, sent with its length. */
    private void download(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.getOrDefault("id", "");
        JsonObject app = findApp(id);
        if (app == null && !id.equals("self")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String version = q.getOrDefault("version",
                app == null ? "" : str(app.getAsJsonArray("versions").get(0).getAsJsonObject(), "version"));
        byte[] payload = new byte[120 * 1024];
        new Random((id + "@" + version).hashCode()).nextBytes(payload);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry("classes.dex");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(payload.length);
            CRC32 crc = new CRC32();
            crc.update(payload);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(payload);
            zip.closeEntry();
        }
        send(ex, 200, "application/vnd.android.package-archive", out.toByteArray());
    }

    // ---- helpers ----

    private JsonObject listItem(JsonObject app) {
        JsonObject current = app.getAsJsonArray("versions").get(0).getAsJsonObject();
        JsonObject item = new JsonObject();
        for (String key : new String[]{"id", "name", "package_name", "category", "description", "downloads",
                "icon", "created_at"}) {
            item.add(key, app.get(key));
        }
        item.add("version", current.get("version"));
        item.add("size", current.get("size"));
        item.addProperty("download_url", downloadUrl(app, current));
        return item;
    }

    private JsonObject versionItem(JsonObject app, JsonObject version) {
        JsonObject item = new JsonObject();
        item.add("id", app.get("id"));
        item.add("name", app.get("name"));
        item.add("version", version.get("version"));
        item.add("size", version.get("size"));
        item.add("created_at", version.get("created_at"));
        item.addProperty("download_url", downloadUrl(app, version));
        return item;
    }

    private static String downloadUrl(JsonObject app, JsonObject version) {
        return "download.php?id=" + app.get("id").getAsInt() + "&version=" + str(version, "version");
    }

    private JsonObject findApp(String id) {
        for (JsonElement e : data.getAsJsonArray("apps")) {
            if (String.valueOf(e.getAsJsonObject().get("id").getAsInt()).equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private boolean flag(String key) {
        return data.get(key).getAsBoolean();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject ok(JsonElement payload) {
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.addProperty("message", "ok");
        body.add("data", payload);
        return body;
    }

    private static JsonObject error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        return body;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
