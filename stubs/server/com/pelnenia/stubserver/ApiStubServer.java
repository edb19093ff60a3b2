/*
 * ApiStubServer: a local stand-in for the publisher's REST API.
 *
 * The app (com.pelnenia.pelnenia) gets its navigation, settings, article feeds, video feeds,
 * article pages and images from the publisher's API. That API can't be reached from the test
 * environment and has no test instance, so this small server takes its place on 127.0.0.1. It
 * follows the contract the client code expects (ApiClient, WebServiceHelper, Post.parsePosts,
 * Settings, ArticleWebFragment, SettingsFragment). Nothing is canned: every answer is worked out
 * from the JSON files in the data directory (settings.json, posts.json, pages.json). The files
 * are read again on each request, so a test can edit them between requests. "{base}" in those
 * files is replaced with this server's own base URL.
 *
 * Endpoints (base = http://127.0.0.1:<port>/):
 *   GET settings                    settings tree (needs x-api-key)
 *   GET feed/<name>?limit=&tag=&s=  posts of a feed, newest first (needs x-api-key)
 *   GET ?limit=&post_tags=&s=       non-video posts across all feeds (needs x-api-key)
 *   GET img/<hex>.png?w=&h=         solid-colour PNG
 *   GET post/<post_key>/            article page with setSize('S'|'M'|'L'|'XL')
 *   GET page/<name>?...             page from pages.json; app-support also lists its query
 * Test controls: setFailure(status), setDelayMillis(ms), requests().
 */
package com.pelnenia.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public final class ApiStubServer {
    private static final DateTimeFormatter UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<String, String> FONT_SIZES = Map.of("S", "14px", "M", "17px", "L", "20px", "XL", "24px");
    /** Bookkeeping fields in posts.json that are not sent to the app. */
    private static final Set<String> INTERNAL_FIELDS = Set.of("feeds", "age_minutes");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir;
    private final String baseUrl;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int failureStatus = 0;
    private volatile long delayMillis = 0;

    private ApiStubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) serving the given data directory. */
    public static ApiStubServer start(int port, File dataDir) {
        System.setProperty("java.awt.headless", "true");
        try {
            ApiStubServer s = new ApiStubServer(port, dataDir);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start stub server on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() { return baseUrl; }

    /** JSON endpoints answer this HTTP status (with an error body) until reset with 0. */
    public void setFailure(int status) { failureStatus = status; }

    /** JSON endpoints wait this long before answering. */
    public void setDelayMillis(long millis) { delayMillis = millis; }

    /** Paths with queries of all requests served so far, oldest first. */
    public List<String> requests() { return new ArrayList<>(requests); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        ApiStubServer s = start(port, dir);
        System.out.println("ApiStubServer serving " + dir.getAbsolutePath() + " at " + s.baseUrl());
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            requests.add(rawQuery == null ? path : path + "?" + rawQuery);
            Map<String, String> q = parseQuery(rawQuery);
            if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "GET only"); return; }
            List<String> parts = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty())
                    .map(p -> URLDecoder.decode(p, StandardCharsets.UTF_8)).collect(Collectors.toList());
            String first = parts.isEmpty() ? "" : parts.get(0);
            if (first.equals("img") && parts.size() == 2) image(ex, parts.get(1), q);
            else if (first.equals("post") && parts.size() == 2) postPage(ex, parts.get(1));
            else if (first.equals("page") && parts.size() == 2) page(ex, parts.get(1), q);
            else if (parts.isEmpty() || first.equals("settings") && parts.size() == 1
                    || first.equals("feed") && parts.size() == 2) json(ex, parts, q);
            else send(ex, 404, "text/plain", "not found: " + path);
        } catch (NumberFormatException e) {
            send(ex, 400, "application/json", error(400, "bad number: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void json(HttpExchange ex, List<String> parts, Map<String, String> q) throws IOException {
        if (delayMillis > 0) {
            try { Thread.sleep(delayMillis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        String key = ex.getRequestHeaders().getFirst("x-api-key");
        if (key == null || key.trim().isEmpty()) { send(ex, 401, "application/json", error(401, "missing x-api-key")); return; }
        if (failureStatus != 0) { send(ex, failureStatus, "application/json", error(failureStatus, "simulated failure")); return; }
        JsonElement body;
        if (parts.isEmpty()) {
            body = posts(p -> !p.has("video_title"), q);
        } else if (parts.get(0).equals("settings")) {
            body = settings();
        } else {
            String feed = parts.get(1);
            String settingsText = load("settings.json").toString(), feedUrl = baseUrl + "feed/" + feed;
            boolean known = load("posts.json").getAsJsonArray().asList().stream().anyMatch(p -> feeds(p).contains(feed))
                    || settingsText.contains(feedUrl + "\"") || settingsText.contains(feedUrl + "?");
            if (!known) {
                send(ex, 404, "application/json", error(404, "unknown feed " + feed));
                return;
            }
            body = posts(p -> feeds(p).contains(feed), q);
        }
        send(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    // ---- JSON endpoints ----

    /** settings.json with each group's entries ordered by sort_key. */
    private JsonElement settings() throws IOException {
        JsonElement tree = load("settings.json");
        for (JsonElement top : tree.getAsJsonArray()) {
            for (Map.Entry<String, JsonElement> first : top.getAsJsonObject().entrySet()) {
                JsonObject groups = first.getValue().getAsJsonObject();
                for (String group : new ArrayList<>(groups.keySet())) {
                    List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(groups.getAsJsonObject(group).entrySet());
                    entries.sort(Comparator.comparingInt(e -> e.getValue().getAsJsonObject().has("sort_key")
                            ? e.getValue().getAsJsonObject().get("sort_key").getAsInt() : Integer.MAX_VALUE));
                    JsonObject sorted = new JsonObject();
                    entries.forEach(e -> sorted.add(e.getKey(), e.getValue()));
                    groups.add(group, sorted);
                }
            }
        }
        return tree;
    }

    /** Posts passing the filter and the tag/post_tags/s params, newest first, at most limit. */
    private JsonArray posts(java.util.function.Predicate<JsonObject> inScope, Map<String, String> q) throws IOException {
        Set<String> wantedTags = new HashSet<>();
        for (String param : List.of("tag", "post_tags")) {
            if (q.containsKey(param)) {
                Arrays.stream(q.get(param).split(",")).map(t -> t.trim().toLowerCase(Locale.ROOT))
                        .filter(t -> !t.isEmpty()).forEach(wantedTags::add);
            }
        }
        String search = q.getOrDefault("s", "").trim().toLowerCase(Locale.ROOT);
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit").trim()) : Integer.MAX_VALUE;
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);

        List<JsonObject> matches = load("posts.json").getAsJsonArray().asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(inScope)
                .filter(p -> wantedTags.isEmpty() || tags(p).stream().anyMatch(wantedTags::contains))
                .filter(p -> search.isEmpty() || titles(p).contains(search)
                        || tags(p).stream().anyMatch(t -> t.contains(search)))
                .sorted(Comparator.comparingLong(ApiStubServer::age)
                        .thenComparing(p -> -(p.has("post_id") ? p.get("post_id").getAsLong() : 0)))
                .limit(Math.max(0, limit))
                .collect(Collectors.toList());
        JsonArray out = new JsonArray();
        for (JsonObject p : matches) {
            JsonObject post = p.deepCopy();
            INTERNAL_FIELDS.forEach(post::remove);
            post.addProperty("post_date_utc", now.minusMinutes(age(p)).format(UTC_FORMAT));
            out.add(post);
        }
        return out;
    }

    private static long age(JsonObject p) { return p.has("age_minutes") ? p.get("age_minutes").getAsLong() : 0; }

    private static List<String> feeds(JsonElement p) { return strings(p.getAsJsonObject(), "feeds"); }

    private static List<String> tags(JsonObject p) {
        return strings(p, "tags").stream().map(t -> t.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
    }

    private static String titles(JsonObject p) {
        return (str(p, "post_title") + "\n" + str(p, "video_title")).toLowerCase(Locale.ROOT);
    }

    private static List<String> strings(JsonObject o, String field) {
        List<String> list = new ArrayList<>();
        if (o.has(field) && o.get(field).isJsonArray()) o.getAsJsonArray(field).forEach(e -> list.add(e.getAsString()));
        return list;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && o.get(field).isJsonPrimitive() ? o.get(field).getAsString() : "";
    }

    // ---- images and pages ----

    private void image(HttpExchange ex, String file, Map<String, String> q) throws IOException {
        String hex = file.toLowerCase(Locale.ROOT).replaceFirst("\\.png$", "");
        if (!file.toLowerCase(Locale.ROOT).endsWith(".png") || !hex.matches("[0-9a-f]{6}|[0-9a-f]{3}")) {
            send(ex, 404, "text/plain", "no such image: " + file);
            return;
        }
        if (hex.length() == 3) hex = hex.replaceAll("(.)", "$1$1");
        int w = clamp(q.get("w"), 64), h = clamp(q.get("h"), q.containsKey("w") ? w : 64);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(hex, 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static int clamp(String value, int fallback) {
        try { return Math.max(1, Math.min(2048, Integer.parseInt(value.trim()))); }
        catch (RuntimeException e) { return fallback; }
    }

    private void postPage(HttpExchange ex, String postKey) throws IOException {
        JsonObject post = load("posts.json").getAsJsonArray().asList().stream().map(JsonElement::getAsJsonObject)
                .filter(p -> postKey.equals(str(p, "post_key"))).findFirst().orElse(null);
        if (post == null) { send(ex, 404, "text/html; charset=utf-8", html("Not Found", "<p>No post " + esc(postKey) + "</p>")); return; }
        String title = str(post, "video_title").isEmpty() ? str(post, "post_title") : str(post, "video_title");
        String byline = str(post, bylineField());
        if (byline.isEmpty()) byline = str(post, "post_author_name");
        String body = "<h1 id=\"title\">" + esc(title) + "</h1>\n<p id=\"byline\">By " + esc(byline) + "</p>\n"
                + "<p id=\"excerpt\">" + esc(str(post, "post_excerpt")) + "</p>";
        send(ex, 200, "text/html; charset=utf-8", html(title, body));
    }

    /** The post field named by the "mobile_byline" entry of the settings group "keys". */
    private String bylineField() throws IOException {
        for (JsonElement top : load("settings.json").getAsJsonArray())
            for (Map.Entry<String, JsonElement> first : top.getAsJsonObject().entrySet()) {
                JsonObject keys = first.getValue().getAsJsonObject().getAsJsonObject("keys");
                if (keys == null) continue;
                for (Map.Entry<String, JsonElement> e : keys.entrySet())
                    if ("mobile_byline".equals(str(e.getValue().getAsJsonObject(), "setting_name")))
                        return str(e.getValue().getAsJsonObject(), "setting_value");
            }
        return "mobile_byline";
    }

    private void page(HttpExchange ex, String name, Map<String, String> q) throws IOException {
        JsonObject pages = load("pages.json").getAsJsonObject();
        if (!pages.has(name)) { send(ex, 404, "text/html; charset=utf-8", html("Not Found", "<p>No page " + esc(name) + "</p>")); return; }
        JsonObject page = pages.getAsJsonObject(name);
        StringBuilder body = new StringBuilder("<h1 id=\"title\">" + esc(str(page, "title")) + "</h1>\n<p>" + esc(str(page, "body")) + "</p>\n");
        if (name.equals("app-support")) {
            body.append("<ul id=\"params\">\n");
            new TreeMap<>(q).forEach((k, v) -> body.append("<li data-name=\"").append(esc(k)).append("\">")
                    .append(esc(k)).append(": ").append(esc(v)).append("</li>\n"));
            body.append("</ul>");
        }
        send(ex, 200, "text/html; charset=utf-8", html(str(page, "title"), body.toString()));
    }

    private static String html(String title, String body) {
        StringBuilder sizes = new StringBuilder();
        new TreeMap<>(FONT_SIZES).forEach((k, v) -> sizes.append(sizes.length() == 0 ? "" : ", ").append(k).append(": '").append(v).append("'"));
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n<title>" + esc(title) + "</title>\n"
                + "<script>\nvar SIZES = {" + sizes + "};\n"
                + "function setSize(size) {\n  if (!SIZES[size]) return;\n"
                + "  document.body.style.fontSize = SIZES[size];\n  document.body.setAttribute('data-size', size);\n}\n</script>\n"
                + "</head>\n<body data-size=\"M\" style=\"font-size: " + FONT_SIZES.get("M") + "\">\n" + body + "\n</body></html>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- helpers ----

    /** Reads a data file, replacing "{base}" with this server's base URL. */
    private JsonElement load(String name) throws IOException {
        String text = Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{base}", baseUrl));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return q;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", message);
        return o.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (status == 204 || status == 304) body = new byte[0];
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
