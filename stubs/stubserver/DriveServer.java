// Stand-in for Google Drive (a server that can't be had here): a small working Drive v2 server
// that holds its files in memory for the run. It answers the calls the app makes: files.list
// with the q clauses the app writes, orderBy, maxResults and page tokens; files.get, media
// download and export; insert and update (metadata and resumable media upload); trash; batch.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer implements HttpHandler {
    public static final DriveServer INSTANCE = new DriveServer();
    public static final String FOLDER = "application/vnd.google-apps.folder";

    /** A file: its metadata as Drive v2 JSON, and its content. */
    public static final class Entry {
        public final JsonObject meta;
        public byte[] content = new byte[0];

        Entry(JsonObject meta) {
            this.meta = meta;
        }
    }

    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Gson gson = new Gson();

    /** Drops every file (between tests). */
    public synchronized void reset() {
        files.clear();
    }

    public synchronized Entry get(String id) {
        return files.get(id);
    }

    public synchronized List<Entry> all() {
        return new ArrayList<>(files.values());
    }

    /** Adds a file or folder, as another device or the user would on Drive. */
    public synchronized Entry add(String title, String mimeType, String parentId, byte[] content, long modified) {
        JsonObject meta = new JsonObject();
        meta.addProperty("title", title);
        meta.addProperty("mimeType", mimeType);
        if (parentId != null) {
            JsonArray parents = new JsonArray();
            JsonObject p = new JsonObject();
            p.addProperty("id", parentId);
            parents.add(p);
            meta.add("parents", parents);
        }
        Entry e = create(meta);
        e.content = content == null ? new byte[0] : content;
        e.meta.addProperty("fileSize", String.valueOf(e.content.length));
        e.meta.addProperty("modifiedDate", rfc3339(modified));
        return e;
    }

    private Entry create(JsonObject meta) {
        // Ids here are "f" plus a counter (f1, f2, and so on), unlike Drive's long opaque ids.
        String id = "f" + ids.incrementAndGet();
        meta.addProperty("id", id);
        if (!meta.has("modifiedDate"))
            meta.addProperty("modifiedDate", rfc3339(System.currentTimeMillis()));
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", false);
        meta.add("labels", labels);
        Entry e = new Entry(meta);
        files.put(id, e);
        return e;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean isBatch = ex.getRequestURI().getPath().startsWith("/batch/");
            if (!isBatch && (auth == null || !auth.startsWith("Bearer "))) {
                send(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
                return;
            }
            byte[] body = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(ex.getRequestBody()).readAllBytes() : ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (isBatch) {
                batch(ex, body);
                return;
            }
            Response r;
            synchronized (this) {
                r = answer(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body);
            }
            if (r.location != null)
                ex.getResponseHeaders().set("Location", r.location);
            send(ex, r.status, r.type, r.body);
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"" + e.getMessage() + "\"}}");
        }
    }

    private static final class Response {
        int status = 200;
        String type = "application/json";
        byte[] body = new byte[0];
        String location;

        Response json(Object o, Gson gson) {
            body = (o instanceof JsonElement ? o.toString() : gson.toJson(o)).getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    private Response answer(String method, String path, Map<String, String> q, byte[] body) {
        Response r = new Response();
        String rest = path.replaceFirst("^/(upload/|download/)?drive/v2/files/?", "");
        String[] parts = rest.isEmpty() ? new String[0] : rest.split("/");
        boolean upload = path.startsWith("/upload/");
        // Here the file already exists from the first step, and upload_id is simply its id. Drive
        // uses an opaque upload id and creates the file only when the content arrives.
        if (upload && q.containsKey("upload_id")) {
            // Second step of a resumable upload: the content itself.
            Entry e = files.get(q.get("upload_id"));
            e.content = body;
            e.meta.addProperty("fileSize", String.valueOf(body.length));
            return r.json(e.meta, gson);
        }
        if (parts.length == 0 && method.equals("GET"))
            return r.json(list(q), gson);
        if (parts.length == 0 && method.equals("POST")) {
            Entry e = create(body.length == 0 ? new JsonObject() : JsonParser.parseString(utf8(body)).getAsJsonObject());
            return started(r, e, upload);
        }
        Entry e = files.get(parts[0]);
        if (e == null) {
            r.status = 404;
            return r.json(error(404, "File not found: " + parts[0]), gson);
        }
        // Trash is accepted here with any method; Drive v2's files.trash takes a POST.
        if (parts.length == 2 && parts[1].equals("trash")) {
            e.meta.getAsJsonObject("labels").addProperty("trashed", true);
            return r.json(e.meta, gson);
        }
        if ((method.equals("PUT") || method.equals("PATCH")) && parts.length == 1) {
            JsonObject changes = body.length == 0 ? new JsonObject() : JsonParser.parseString(utf8(body)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> c : changes.entrySet())
                if (!c.getKey().equals("id"))
                    e.meta.add(c.getKey(), c.getValue());
            if (!changes.has("modifiedDate"))
                e.meta.addProperty("modifiedDate", rfc3339(System.currentTimeMillis()));
            return started(r, e, upload);
        }
        if ("media".equals(q.get("alt"))) {
            r.type = parts.length == 2 && parts[1].equals("export") ? q.get("mimeType") : "application/octet-stream";
            r.body = e.content;
            return r;
        }
        return r.json(e.meta, gson);
    }

    /** After insert or update: with a media upload, answers the first step of the resumable protocol. */
    private Response started(Response r, Entry e, boolean upload) {
        if (upload)
            r.location = "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=" + e.meta.get("id").getAsString();
        return r.json(e.meta, gson);
    }

    private JsonObject list(Map<String, String> q) {
        List<Entry> found = new ArrayList<>();
        for (Entry e : files.values())
            if (matches(e, q.get("q")))
                found.add(e);
        String orderBy = q.get("orderBy");
        if (orderBy != null) {
            // Only the first orderBy key is used, with values compared as strings. Drive accepts a
            // comma-separated list of keys.
            String[] o = orderBy.trim().split("\\s+");
            Comparator<Entry> c = Comparator.comparing(e -> e.meta.has(o[0]) ? e.meta.get(o[0]).getAsString() : "");
            found.sort(o.length > 1 && o[1].equals("desc") ? c.reversed() : c);
        }
        // Page tokens here are plain offsets into the result list; Drive's are opaque strings.
        int start = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 100;
        JsonObject out = new JsonObject();
        JsonArray items = new JsonArray();
        for (int i = start; i < Math.min(found.size(), start + max); i++)
            items.add(found.get(i).meta);
        out.add("items", items);
        if (start + max < found.size())
            out.addProperty("nextPageToken", String.valueOf(start + max));
        return out;
    }

    /**
     * Only these clause forms, joined by "and", are understood. Drive's or, not, parentheses and
     * other fields make matches throw here, which handle answers with a 400.
     */
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*(?:'((?:[^'\\\\]|\\\\.)*)' in parents|(not )?title contains '((?:[^'\\\\]|\\\\.)*)'"
            + "|(title|mimeType)\\s*(!=|=)\\s*'((?:[^'\\\\]|\\\\.)*)'|trashed\\s*=\\s*(true|false)"
            + "|modifiedDate\\s*>\\s*'([^']*)')\\s*(?:and|$)");

    /** True when the file meets every clause of q (clauses joined by "and"). */
    boolean matches(Entry e, String q) {
        if (q == null)
            return true;
        JsonObject m = e.meta;
        Matcher c = CLAUSE.matcher(q);
        int at = 0;
        while (at < q.length()) {
            if (!c.find(at) || c.start() != at)
                throw new IllegalArgumentException("Invalid query: " + q);
            at = c.end();
            boolean ok;
            if (c.group(1) != null) {
                ok = false;
                if (m.has("parents"))
                    for (JsonElement p : m.getAsJsonArray("parents"))
                        ok |= p.getAsJsonObject().get("id").getAsString().equals(unescape(c.group(1)));
            } else if (c.group(3) != null) {
                ok = str(m, "title").contains(unescape(c.group(3))) != (c.group(2) != null);
            } else if (c.group(4) != null) {
                ok = str(m, c.group(4)).equals(unescape(c.group(6))) == c.group(5).equals("=");
            } else if (c.group(7) != null) {
                ok = m.getAsJsonObject("labels").get("trashed").getAsBoolean() == Boolean.parseBoolean(c.group(7));
            } else {
                ok = parse(str(m, "modifiedDate")) > parse(c.group(8));
            }
            if (!ok)
                return false;
        }
        return true;
    }

    private void batch(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        StringBuilder out = new StringBuilder();
        for (String part : utf8(body).split("--" + Pattern.quote(boundary))) {
            int http = part.indexOf("\r\n\r\n");
            if (http < 0)
                continue;
            String request = part.substring(http + 4);
            String[] lines = request.split("\r\n", 2);
            String[] first = lines[0].split(" ");
            int blank = request.indexOf("\r\n\r\n");
            byte[] inner = blank < 0 ? new byte[0] : request.substring(blank + 4).trim().getBytes(StandardCharsets.UTF_8);
            String uri = first[1].replaceFirst("^https://[^/]+", "");
            int qm = uri.indexOf('?');
            Response r = new Response();
            if (!request.matches("(?s).*\r\n[Aa]uthorization: Bearer .*")) {
                r.status = 401;
                r.json(error(401, "Login Required"), gson);
            } else {
                synchronized (this) {
                    r = answer(first[0], qm < 0 ? uri : uri.substring(0, qm), query(qm < 0 ? null : uri.substring(qm + 1)), inner);
                }
            }
            // Parts are answered in request order under a fixed boundary and without the
            // Content-ID headers Drive echoes for each part.
            out.append("--batch_stub\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 ").append(r.status)
                    .append(r.status == 200 ? " OK" : " Error").append("\r\nContent-Type: application/json\r\n\r\n")
                    .append(utf8(r.body)).append("\r\n");
        }
        out.append("--batch_stub--\r\n");
        send(ex, 200, "multipart/mixed; boundary=batch_stub", out.toString());
    }

    private static JsonObject error(int code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", err);
        return o;
    }

    private static String str(JsonObject m, String key) {
        return m.has(key) ? m.get(key).getAsString() : "";
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0)
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static String rfc3339(long millis) {
        return format().format(new Date(millis)).replace("+00:00", "Z");
    }

    static long parse(String rfc3339) {
        try {
            return format().parse(rfc3339.replace("Z", "+00:00")).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Bad date: " + rfc3339);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
