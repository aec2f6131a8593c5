/*
 * Stand-in for the live lesson server (its HTTP calls and its IM WebSocket), for local runs
 * and tests on this machine only. It is not the real service.
 */
package livestub;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

public class LiveServer {
    /** A user of the room file; ban is this client's own ban (0 unless the file says). */
    static class User { String token, clientId, nickname, role; int ban; }

    /** A document of the room file; a new one starts at page 0, delta 0.5, pageBottomPos 0.5, no paths. */
    static class Doc {
        String mediaId;
        List<String> images = new ArrayList<String>();
        int opened, page;
        double delta = 0.5, pageBottomPos = 0.5;
        JsonArray paths = new JsonArray();
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String HOST = "127.0.0.1";
    private static final String NOT_FOUND = "{\"error\":\"not found\"}";

    private final File filesDir;
    private final int wantHttpPort, wantWsPort;
    private final String roomNo, conversationNo, normalConversationNo, chatConversationNo;
    private int classStatus, mainView, ban;
    private String blackboardPos;
    private JsonArray blackboard = new JsonArray();
    private final List<User> users = new ArrayList<User>();
    private final List<Doc> docs = new ArrayList<Doc>();
    private final Map<WebSocket, User> sockets = new LinkedHashMap<WebSocket, User>();
    private HttpServer http;
    private ExecutorService httpPool;
    private WebSocketServer ws;

    public LiveServer(File roomFile, File filesDir, int httpPort, int wsPort) {
        this.filesDir = filesDir;
        this.wantHttpPort = httpPort;
        this.wantWsPort = wsPort;
        JsonObject o;
        try (Reader r = new InputStreamReader(new FileInputStream(roomFile), StandardCharsets.UTF_8)) {
            o = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read room file " + roomFile, e);
        }
        roomNo = o.get("roomNo").getAsString();
        conversationNo = o.get("conversationNo").getAsString();
        normalConversationNo = o.get("normalConversationNo").getAsString();
        chatConversationNo = o.get("chatConversationNo").getAsString();
        classStatus = intOf(o, "classStatus");
        mainView = intOf(o, "mainView");
        ban = intOf(o, "ban");
        blackboardPos = o.has("blackboardPos") ? o.get("blackboardPos").getAsString() : "0";
        users.addAll(Arrays.asList(GSON.fromJson(o.get("users"), User[].class)));
        docs.addAll(Arrays.asList(GSON.fromJson(o.get("documents"), Doc[].class)));
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(HOST, wantHttpPort), 0);
        httpPool = Executors.newFixedThreadPool(4);
        http.setExecutor(httpPool);
        http.createContext("/", this::handle);
        final CountDownLatch ready = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        ws = new WebSocketServer(new InetSocketAddress(HOST, wantWsPort)) {
            @Override public void onOpen(WebSocket c, ClientHandshake h) { socketOpened(c, h.getResourceDescriptor()); }
            @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { socketClosed(c); }
            @Override public void onMessage(WebSocket c, String text) { socketFrame(c, text); }
            @Override public void onError(WebSocket c, Exception e) { if (c == null) { failure[0] = e; ready.countDown(); } }
            @Override public void onStart() { ready.countDown(); }
        };
        ws.setReuseAddr(true);
        ws.start();
        if (!ready.await(10, TimeUnit.SECONDS) || failure[0] != null) {
            stop();
            throw failure[0] != null ? failure[0] : new IOException("WebSocket server did not start");
        }
        http.start();
    }

    public void stop() {
        if (ws != null) {
            try { ws.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (http != null) http.stop(0);
        if (httpPool != null) httpPool.shutdownNow();
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int wsPort() { return ws.getPort(); }
    public String httpUrl() { return "http://" + HOST + ":" + httpPort(); }

    /** The teacher's side: the same as POST /rooms/{roomNo}/messages. */
    public void post(String roomNo, String fromId, String type, String dataJson) {
        JsonElement data = dataJson == null || dataJson.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(dataJson);
        if (!postMessage(roomNo, fromId, type, data)) throw new IllegalArgumentException("unknown room " + roomNo);
    }

    /** Updates the room state for the types it follows, then sends the message to every socket of the room. */
    private synchronized boolean postMessage(String room, String fromId, String type, JsonElement data) {
        if (!roomNo.equals(room)) return false;
        JsonObject d = data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        Doc open = openedDoc();
        if (type.equals("0102000100001") && d.has("classStatus")) {
            classStatus = d.get("classStatus").getAsInt();
        } else if (type.equals("0102000000031") && d.has("clientId") && d.has("role")) {
            User target = userById(d.get("clientId").getAsString()), sender = userById(fromId);
            if (target != null) target.role = d.get("role").getAsString();
            if (target != null && "teacher".equals(target.role) && sender != null && sender != target) sender.role = "guest";
        } else if (type.equals("0102000500021") && d.has("clientId") && d.has("ban")) {
            User u = userById(d.get("clientId").getAsString());
            if (u != null) u.ban = d.get("ban").getAsInt();
        } else if (type.equals("0102000500031") && d.has("ban")) {
            ban = d.get("ban").getAsInt();
        } else if (type.equals("0102000300051") && d.has("mediaId") && docById(d.get("mediaId").getAsString()) != null) {
            for (Doc doc : docs) doc.opened = doc.mediaId.equals(d.get("mediaId").getAsString()) ? 1 : 0;
        } else if (type.equals("0102000300031") && open != null) {
            if (d.has("page")) open.page = d.get("page").getAsInt();
            if (d.has("delta")) open.delta = d.get("delta").getAsDouble();
            if (d.has("pageBottomPos")) open.pageBottomPos = d.get("pageBottomPos").getAsDouble();
        } else if (type.equals("0102000300011") && open != null) {
            open.paths.add(data.deepCopy());
        } else if (type.equals("0102000300021") && open != null) {
            JsonArray kept = new JsonArray();
            for (JsonElement p : open.paths) if (pageOf(p) != open.page) kept.add(p);
            open.paths = kept;
        } else if (type.equals("0102000100011") && d.has("mainView")) {
            mainView = d.get("mainView").getAsInt();
        } else if (type.equals("0102000200011")) {
            blackboard.add(data.deepCopy());
        } else if (type.equals("0102000200021") && d.has("pos")) {
            blackboardPos = d.get("pos").getAsString();
        } else if (type.equals("0102000200031")) {
            blackboard = new JsonArray();
        }
        String conv = type.equals("0102000500011") ? chatConversationNo : conversationNo;
        String frame = frame(conv, fromId, msg(type, data));
        for (WebSocket c : sockets.keySet()) send(c, frame);
        return true;
    }

    // ---- WebSocket (IM) ----

    private synchronized void socketOpened(WebSocket c, String resource) {
        int q = resource == null ? -1 : resource.indexOf('?');
        User u = userByToken(q < 0 ? null : queryParam(resource.substring(q + 1), "token"));
        if (u == null) { c.close(CloseFrame.POLICY_VALIDATION, "unknown token"); return; }
        List<WebSocket> older = new ArrayList<WebSocket>();
        for (Map.Entry<WebSocket, User> e : sockets.entrySet()) if (e.getValue().clientId.equals(u.clientId)) older.add(e.getKey());
        for (WebSocket o : older) {
            sockets.remove(o);
            send(o, "{\"cmd\":\"replace\"}");
            o.close();
        }
        sockets.put(c, u);
        send(c, "{\"cmd\":\"connected\"}");
    }

    private synchronized void socketClosed(WebSocket c) { sockets.remove(c); }

    private synchronized void socketFrame(WebSocket c, String text) {
        User u = sockets.get(c);
        if (u == null) return;
        JsonObject f;
        try { f = JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { return; }
        if (!f.has("convNo") || !f.has("msg")) return;
        JsonElement m = f.get("msg");
        String frame = frame(f.get("convNo").getAsString(), u.clientId, m.isJsonPrimitive() ? m.getAsString() : GSON.toJson(m));
        for (WebSocket s : sockets.keySet()) send(s, frame);
    }

    private static void send(WebSocket c, String text) {
        try { if (c.isOpen()) c.send(text); } catch (RuntimeException ignored) { /* the socket went away meanwhile */ }
    }

    private String frame(String conv, String fromId, String msg) {
        User from = userById(fromId);
        return GSON.toJson(obj("cmd", "message", "convNo", conv, "fromId", fromId, "fromName", from == null ? "" : from.nickname,
                "time", System.currentTimeMillis(), "msg", msg));
    }

    private static String msg(String type, JsonElement data) { return GSON.toJson(obj("type", type, "data", data)); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            reply(ex, 400, "{\"error\":\"bad request\"}");
        } catch (RuntimeException e) {
            reply(ex, 500, "{\"error\":\"server error\"}");
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        if (path.startsWith("/files/")) { serveFile(ex, path.substring("/files/".length())); return; }
        User user = userByToken(queryParam(ex.getRequestURI().getRawQuery(), "token"));
        if (path.equals("/entry") && method.equals("GET")) { reply(ex, 200, entry(user)); return; }
        String[] p = path.split("/");
        if (p.length < 4 || !p[1].equals("rooms")) { reply(ex, 404, NOT_FOUND); return; }
        String room = p[2], what = p[3];
        boolean get = method.equals("GET"), post = method.equals("POST"), four = p.length == 4;
        if (what.equals("messages") && four && post) { // the teacher's side: no token asked
            JsonObject body = JsonParser.parseString(readBody(ex)).getAsJsonObject();
            if (!body.has("fromId") || !body.has("type")) throw new JsonParseException("fromId and type are needed");
            JsonElement data = body.has("data") ? body.get("data") : new JsonObject();
            boolean ok = postMessage(room, body.get("fromId").getAsString(), body.get("type").getAsString(), data);
            reply(ex, ok ? 200 : 404, ok ? "{}" : NOT_FOUND);
            return;
        }
        if (user == null) { reply(ex, 403, "{\"error\":\"unknown token\"}"); return; }
        String answer = null; // stays null (404) for an unknown room, call or mediaId
        if (room.equals(roomNo)) {
            if (what.equals("members") && four && get) answer = members();
            else if (what.equals("join") && four && post) answer = join(user);
            else if (what.equals("blackboard") && four && get) answer = blackboardJson();
            else if (what.equals("courseware") && p.length == 5 && get) answer = courseware(p[4]);
        }
        reply(ex, answer == null ? 404 : 200, answer == null ? NOT_FOUND : answer);
    }

    private synchronized String entry(User u) {
        if (u == null || classStatus == 3) return "{}";
        JsonArray servers = new JsonArray();
        servers.add("ws://" + HOST + ":" + wsPort() + "/");
        return GSON.toJson(obj("roomNo", roomNo, "clientId", u.clientId, "clientName", u.nickname, "currentRole", u.role,
                "conversationNo", conversationNo, "normalConversationNo", normalConversationNo,
                "chatConversationNo", chatConversationNo, "socketToken", obj("token", u.token, "servers", servers)));
    }

    private synchronized String members() {
        JsonArray list = new JsonArray();
        for (User u : users) list.add(obj("clientId", u.clientId, "currentRole", u.role));
        return GSON.toJson(obj("members", list));
    }

    /** Sends the room state and the client's own ban to every socket of that client. */
    private synchronized String join(User u) {
        JsonArray ware = new JsonArray();
        for (Doc d : docs) ware.add(obj("mediaId", d.mediaId, "opened", d.opened));
        JsonObject state = obj("ban", ban, "classStatus", classStatus, "blackboard", obj("pos", blackboardPos),
                "mainView", mainView, "courseWare", ware);
        String first = frame(conversationNo, "0", msg("0101000000001", state));
        String second = frame(conversationNo, "0", msg("0102000000001", obj("clientId", u.clientId, "ban", u.ban)));
        for (Map.Entry<WebSocket, User> e : sockets.entrySet()) {
            if (!e.getValue().clientId.equals(u.clientId)) continue;
            send(e.getKey(), first);
            send(e.getKey(), second);
        }
        return "{}";
    }

    private synchronized String blackboardJson() { return GSON.toJson(blackboard); }

    private synchronized String courseware(String mediaId) {
        Doc d = docById(mediaId);
        if (d == null) return null;
        JsonArray images = new JsonArray();
        for (String name : d.images) images.add(httpUrl() + "/files/" + name);
        JsonObject doc = obj("images", images, "page", d.page, "delta", d.delta, "pageBottomPos", d.pageBottomPos);
        return GSON.toJson(obj("document", doc, "paths", d.paths.deepCopy()));
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File f = new File(filesDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !f.isFile()) {
            reply(ex, 404, NOT_FOUND);
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- helpers ----

    /** A JSON object from key, value pairs (values: JsonElement, Number or anything else as a string). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static String queryParam(String rawQuery, String key) {
        if (rawQuery == null) return null;
        for (String part : rawQuery.split("&")) {
            int i = part.indexOf('=');
            if (!(i < 0 ? part : part.substring(0, i)).equals(key)) continue;
            try {
                return URLDecoder.decode(i < 0 ? "" : part.substring(i + 1), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static int pageOf(JsonElement path) {
        JsonElement page = path.isJsonObject() ? path.getAsJsonObject().get("page") : null;
        return page == null || page.isJsonNull() ? 0 : page.getAsInt();
    }

    private synchronized User userByToken(String token) {
        for (User u : users) if (u.token.equals(token)) return u;
        return null;
    }

    private synchronized User userById(String clientId) {
        for (User u : users) if (u.clientId.equals(clientId)) return u;
        return null;
    }

    private Doc docById(String mediaId) {
        for (Doc d : docs) if (d.mediaId.equals(mediaId)) return d;
        return null;
    }

    private Doc openedDoc() {
        for (Doc d : docs) if (d.opened == 1) return d;
        return null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: LiveServer ROOMFILE FILESDIR [HTTPPORT [WSPORT]]");
            System.exit(2);
        }
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        int wsPort = args.length > 3 ? Integer.parseInt(args[3]) : 8081;
        final LiveServer server = new LiveServer(new File(args[0]), new File(args[1]), httpPort, wsPort);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("LiveServer (local stand-in) listening: http port " + server.httpPort() + ", ws port " + server.wsPort());
        new CountDownLatch(1).await();
    }
}
