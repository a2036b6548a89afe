// Stand-in for the outside servers the mod talks to (its client API, the lore archive and the Google Docs text
// export) for running and testing the mod here: not their code. It does the work on what it is given: it signs in
// the one account it is started with, checks session tokens, keeps the module flags it is started with, queues the
// realtime commands fed to it and records their acknowledgements, computes the spirit realm feed from its clock and
// a data file, stores and searches archive books, and serves document text files from a folder.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP server on 127.0.0.1. Every path except {@code /document/...} is dispatched on the {@code action} query
 * parameter, so {@code http://127.0.0.1:8765/client/api.php} and {@code http://127.0.0.1:8765/Lore/api.php} both
 * work. Replies are JSON {@code {status:"ok", data}} or {@code {status:"error", message}}.
 *
 * <pre>
 * java -cp stubs/target/host-stubs.jar:gson.jar standin.BackendServer --port 8765 --email a@b --password pw \
 *      [--flags scribe.enabled=false,...] [--docs DIR] [--spirit FILE] [--books FILE]
 * </pre>
 */
public final class BackendServer {

    /** The flags a session gets unless {@code --flags} changes them. */
    static final String[] DEFAULT_FLAGS = {
        "translation.enabled", "scribe.enabled", "spiritrealm.enabled",
        "codex.reagents.enabled", "codex.runes.enabled", "codex.recipes.enabled", "codex.rituals.enabled"
    };

    /** What the server is started with. */
    public static final class Options {
        public int port = 8765;
        public String email = "";
        public String password = "";
        public final Map<String, Boolean> flags = new LinkedHashMap<>();
        public Path docsDir;
        public Path spiritFile;
        public Path booksFile;
        public Clock clock = Clock.systemDefaultZone();

        public Options() {
            for (String f : DEFAULT_FLAGS) flags.put(f, true);
        }

        /** Reads {@code a=true,b=false}; a name without a value means true. */
        public Options flags(String spec) {
            for (String part : spec.split(",")) {
                String p = part.trim();
                if (p.isEmpty()) continue;
                int eq = p.indexOf('=');
                if (eq < 0) flags.put(p, true);
                else flags.put(p.substring(0, eq).trim(), Boolean.parseBoolean(p.substring(eq + 1).trim()));
            }
            return this;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern DOC_PATH = Pattern.compile("^/document/d/([^/]+)/export/?$");
    private static final Pattern DOC_ID = Pattern.compile("^[A-Za-z0-9_-]+$");

    private final Options options;
    private final HttpServer http;
    private final ExecutorService executor;

    private final Map<String, String> sessions = new HashMap<>();          // token -> installation id
    private final Deque<JsonObject> pendingCommands = new ArrayDeque<>();
    private final Map<Integer, JsonObject> deliveredCommands = new HashMap<>();
    private final List<JsonObject> acknowledgements = new ArrayList<>();
    private int nextCommandId = 1;
    private final Map<String, JsonObject> books = new LinkedHashMap<>();   // id -> book, in arrival order

    private BackendServer(Options options) throws IOException {
        this.options = options;
        if (options.booksFile != null) {
            for (JsonElement el : JsonParser.parseString(Files.readString(options.booksFile)).getAsJsonArray()) {
                storeBook(el.getAsJsonObject());
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), options.port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server; port 0 picks a free port (see {@link #port()}). */
    public static BackendServer start(Options options) throws IOException {
        BackendServer server = new BackendServer(options);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL for the mod's {@code clientApiUrl} and {@code archive.apiUrl}. */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** Queues a realtime command, as {@code action=feed} does; returns its id. */
    public synchronized int feedCommand(String type, JsonObject payload) {
        JsonObject command = new JsonObject();
        command.addProperty("id", nextCommandId++);
        command.addProperty("type", type);
        if (payload != null) command.add("payload", payload.deepCopy());
        pendingCommands.add(command);
        return command.get("id").getAsInt();
    }

    /** The acknowledgements recorded so far, as {@code action=acks} returns them. */
    public synchronized JsonArray acknowledgements() {
        JsonArray out = new JsonArray();
        for (JsonObject ack : acknowledgements) out.add(ack.deepCopy());
        return out;
    }

    /** The books held, as {@code action=sub_list} without filters would page them. */
    public synchronized JsonArray books() {
        JsonArray out = new JsonArray();
        for (JsonObject book : books.values()) out.add(book.deepCopy());
        return out;
    }

    // ---- dispatch ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/document/")) {
                exportDocument(ex, path, query);
                return;
            }
            String action = query.getOrDefault("action", "");
            String method = ex.getRequestMethod();
            boolean post = "POST".equals(method);
            switch (action) {
                case "login":    if (post) { login(ex); return; } break;
                case "session":  if (post) { session(ex); return; } break;
                case "commands": if (!post) { commands(ex); return; } break;
                case "ack":      if (post) { ack(ex); return; } break;
                case "spirit":   if (!post) { spirit(ex); return; } break;
                case "feed":     if (post) { feed(ex); return; } break;
                case "acks":     if (!post) { ok(ex, acknowledgements()); return; } break;
                case "sub_list": if (!post) { subList(ex, query); return; } break;
                case "sub_set":  if (post) { subSet(ex); return; } break;
                default:
                    error(ex, 404, "Unknown action: " + action);
                    return;
            }
            error(ex, 405, "Wrong method " + method + " for action " + action);
        } catch (BadRequest e) {
            error(ex, 400, e.getMessage());
        } catch (Exception e) {
            error(ex, 500, e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            ex.close();
        }
    }

    // ---- client API -------------------------------------------------------------------------------------------

    private void login(HttpExchange ex) throws IOException {
        JsonObject body = jsonBody(ex);
        String email = str(body, "email").trim();
        String password = str(body, "password");
        String installation = str(body, "installationUuid");
        if (!email.equalsIgnoreCase(options.email.trim()) || !password.equals(options.password)) {
            error(ex, 401, "Sign-in refused: wrong e-mail or password.");
            return;
        }
        if (installation.isBlank()) throw new BadRequest("installationUuid is missing.");
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            sessions.put(token, installation);
        }
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.add("flags", flagsJson());
        ok(ex, data);
    }

    private void session(HttpExchange ex) throws IOException {
        JsonObject body = jsonBody(ex);
        String installation = sessionOf(ex);
        if (installation == null || !installation.equals(str(body, "installationUuid"))) {
            error(ex, 401, "Session expired. Sign in again.");
            return;
        }
        JsonObject data = new JsonObject();
        data.add("flags", flagsJson());
        ok(ex, data);
    }

    private void commands(HttpExchange ex) throws IOException {
        if (sessionOf(ex) == null) {
            error(ex, 401, "Session expired. Sign in again.");
            return;
        }
        JsonArray out = new JsonArray();
        synchronized (this) {
            while (!pendingCommands.isEmpty()) {
                JsonObject command = pendingCommands.poll();
                deliveredCommands.put(command.get("id").getAsInt(), command);
                out.add(command.deepCopy());
            }
        }
        ok(ex, out);
    }

    private void ack(HttpExchange ex) throws IOException {
        if (sessionOf(ex) == null) {
            error(ex, 401, "Session expired. Sign in again.");
            return;
        }
        JsonObject body = jsonBody(ex);
        if (!body.has("id") || !body.has("ok")) throw new BadRequest("id and ok are required.");
        int id = body.get("id").getAsInt();
        boolean okFlag = body.get("ok").getAsBoolean();
        JsonObject record = new JsonObject();
        synchronized (this) {
            JsonObject command = deliveredCommands.remove(id);
            if (command == null) {
                error(ex, 404, "No delivered command with id " + id + ".");
                return;
            }
            record.addProperty("id", id);
            record.addProperty("type", command.get("type").getAsString());
            record.addProperty("ok", okFlag);
            record.addProperty("at", Instant.now(options.clock).toString());
            acknowledgements.add(record);
        }
        System.out.println("[backend] command " + id + " (" + record.get("type").getAsString() + ") acknowledged " + okFlag);
        ok(ex, null);
    }

    private void feed(HttpExchange ex) throws IOException {
        JsonObject body = jsonBody(ex);
        String type = str(body, "type");
        if (type.isBlank()) throw new BadRequest("type is required.");
        JsonElement payload = body.get("payload");
        if (payload != null && !payload.isJsonNull() && !payload.isJsonObject()) throw new BadRequest("payload must be an object.");
        int id = feedCommand(type, payload != null && payload.isJsonObject() ? payload.getAsJsonObject() : null);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        ok(ex, data);
    }

    /** The installation id of the request's {@code Authorization: Bearer <token>} session, or null. */
    private String sessionOf(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        synchronized (this) {
            return sessions.get(auth.substring("Bearer ".length()).trim());
        }
    }

    private JsonObject flagsJson() {
        JsonObject flags = new JsonObject();
        options.flags.forEach(flags::addProperty);
        return flags;
    }

    // ---- spirit realm feed ------------------------------------------------------------------------------------

    /**
     * The data file holds {@code ageLabel}, {@code anchorYear}, {@code anchorDate} (the first day of that year),
     * {@code absoluteOffset} (absolute year minus age year), {@code timezone}, seven {@code months} ({@code name}, {@code orcish}, {@code spirit}) and
     * {@code constellations} (the payload's own shape). The calendar runs on the server clock: each real day is one
     * month, so seven days make a year, and each real hour is one day of the 24-day month.
     */
    private void spirit(HttpExchange ex) throws IOException {
        if (sessionOf(ex) == null) {
            error(ex, 401, "Session expired. Sign in again.");
            return;
        }
        if (options.spiritFile == null) {
            error(ex, 503, "No spirit realm data on this server.");
            return;
        }
        JsonObject src = JsonParser.parseString(Files.readString(options.spiritFile)).getAsJsonObject();
        JsonArray months = src.getAsJsonArray("months");
        if (months == null || months.size() == 0) throw new IllegalStateException("the spirit file has no months");
        ZoneId zone = ZoneId.of(src.has("timezone") ? src.get("timezone").getAsString() : "UTC");
        ZonedDateTime now = ZonedDateTime.now(options.clock.withZone(zone));
        LocalDate anchor = LocalDate.parse(src.get("anchorDate").getAsString());
        long days = ChronoUnit.DAYS.between(anchor, now.toLocalDate());
        int monthCount = months.size();
        long year = src.get("anchorYear").getAsInt() + Math.floorDiv(days, monthCount);
        int monthIdx = Math.floorMod(days, monthCount);
        int dayOfMonth = now.getHour() + 1;
        JsonObject month = months.get(monthIdx).getAsJsonObject();

        JsonObject clock = new JsonObject();
        clock.addProperty("ageLabel", str(src, "ageLabel"));
        clock.addProperty("ageYear", year);
        clock.addProperty("absoluteYear", year + (src.has("absoluteOffset") ? src.get("absoluteOffset").getAsInt() : 0));
        clock.addProperty("dayOfYear", monthIdx * 24 + dayOfMonth);
        clock.addProperty("hour", now.getHour());
        clock.addProperty("minute", now.getMinute());
        clock.addProperty("display", str(month, "name") + " (" + str(month, "orcish") + ") - Day " + dayOfMonth + ", SA " + year);
        clock.addProperty("timezone", zone.getId());
        clock.addProperty("serverNowLocal", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));

        JsonArray zodiac = new JsonArray();
        for (JsonElement m : months) {
            JsonObject sign = new JsonObject();
            sign.addProperty("name", str(m.getAsJsonObject(), "name"));
            sign.addProperty("domain", str(m.getAsJsonObject(), "spirit"));
            zodiac.add(sign);
        }
        JsonObject data = new JsonObject();
        data.addProperty("fetchedAtEpochMs", options.clock.millis());
        data.add("clock", clock);
        data.add("currentSign", zodiac.get(monthIdx).deepCopy());
        data.add("zodiac", zodiac);
        data.add("constellations", src.has("constellations") ? src.get("constellations") : new JsonArray());
        ok(ex, data);
    }

    // ---- lore archive -----------------------------------------------------------------------------------------

    private void subList(HttpExchange ex, Map<String, String> query) throws IOException {
        String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        String world = query.getOrDefault("world", "").trim();
        int limit = intParam(query, "limit", 20);
        int offset = intParam(query, "offset", 0);
        if (limit < 1 || offset < 0) throw new BadRequest("limit must be at least 1 and offset at least 0.");
        List<JsonObject> hits = new ArrayList<>();
        synchronized (this) {
            for (JsonObject book : books.values()) {
                if (!world.isEmpty() && !str(book, "world").equalsIgnoreCase(world)) continue;
                if (!q.isEmpty()) {
                    String text = (str(book, "title") + "\n" + str(book, "author") + "\n" + str(book, "content")).toLowerCase(Locale.ROOT);
                    if (!text.contains(q)) continue;
                }
                hits.add(book.deepCopy());
            }
        }
        JsonArray items = new JsonArray();
        for (int i = offset; i < hits.size() && i < offset + limit; i++) items.add(hits.get(i));
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", hits.size());
        ok(ex, data);
    }

    private void subSet(HttpExchange ex) throws IOException {
        JsonObject book = jsonBody(ex);
        if (str(book, "title").isBlank()) throw new BadRequest("title is required.");
        if (str(book, "content").isBlank()) throw new BadRequest("content is required.");
        if (str(book, "submittedBy").isBlank()) throw new BadRequest("submittedBy is required.");
        String id = storeBook(book);
        System.out.println("[backend] archive stored " + id + " \"" + str(book, "title") + "\"");
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        ok(ex, data);
    }

    private synchronized String storeBook(JsonObject book) {
        JsonObject copy = book.deepCopy();
        String id = str(copy, "id");
        if (id.isBlank()) {
            id = "sv_" + (books.size() + 1);
            copy.addProperty("id", id);
        }
        books.remove(id);
        books.put(id, copy);
        return id;
    }

    // ---- document export --------------------------------------------------------------------------------------

    private void exportDocument(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        Matcher m = DOC_PATH.matcher(path);
        if (!m.matches() || !"GET".equals(ex.getRequestMethod())) {
            text(ex, 404, "Not found.");
            return;
        }
        // Only format=txt is answered here, while the Google Docs export also serves other formats
        // such as pdf, docx or html.
        if (!"txt".equals(query.get("format"))) {
            text(ex, 400, "Only format=txt is served.");
            return;
        }
        String id = m.group(1);
        // The text comes from a file named after the id in the --docs folder, not from a stored
        // document. Without that folder, or with an id that has characters outside letters,
        // digits, '_' and '-', every request gets 404.
        Path file = options.docsDir == null || !DOC_ID.matcher(id).matches() ? null : options.docsDir.resolve(id + ".txt");
        if (file == null || !Files.isRegularFile(file)) {
            text(ex, 404, "Document not found.");
            return;
        }
        text(ex, 200, Files.readString(file, StandardCharsets.UTF_8));
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    private static final class BadRequest extends RuntimeException {
        BadRequest(String message) { super(message); }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(k, v);
        }
        return out;
    }

    private static int intParam(Map<String, String> query, String key, int def) {
        String v = query.get(key);
        if (v == null || v.isBlank()) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest(key + " must be a number.");
        }
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement el = JsonParser.parseString(raw);
            if (!el.isJsonObject()) throw new BadRequest("The body must be a JSON object.");
            return el.getAsJsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw new BadRequest("The body is not JSON.");
        }
    }

    /** A missing key or JSON null gives "". */
    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() ? "" : el.getAsString();
    }

    private static void ok(HttpExchange ex, JsonElement data) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        if (data != null) reply.add("data", data);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "error");
        reply.addProperty("message", message);
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---- command line -----------------------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        Options options = new Options();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (i + 1 >= args.length) throw new IllegalArgumentException("missing value after " + arg);
            String value = args[++i];
            switch (arg) {
                case "--port":     options.port = Integer.parseInt(value); break;
                case "--email":    options.email = value; break;
                case "--password": options.password = value; break;
                case "--flags":    options.flags(value); break;
                case "--docs":     options.docsDir = Paths.get(value); break;
                case "--spirit":   options.spiritFile = Paths.get(value); break;
                case "--books":    options.booksFile = Paths.get(value); break;
                default: throw new IllegalArgumentException("unknown option " + arg);
            }
        }
        if (options.email.isBlank() || options.password.isEmpty()) {
            System.err.println("usage: BackendServer --email E --password P [--port 8765] [--flags a=true,b=false]"
                + " [--docs DIR] [--spirit FILE] [--books FILE]");
            System.exit(2);
        }
        BackendServer server = start(options);
        System.out.println("[backend] listening on " + server.url("/") + " for " + options.email + ", flags " + options.flags);
    }
}
