/*
 * Stand-in for the app's servers (account, controller, feedback, tracking, metrics, customers,
 * email verification, Facebook sign-in): one JDK HTTP server on loopback, on a free port, that
 * answers every endpoint of the web package from in-memory state. The controller commands other
 * machines, so it records and acknowledges commands; Facebook sign-in is refused.
 */
package stubs;

import com.google.gson.Gson;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class StubServer {
    /** One request as the server saw it. */
    public static class Request {
        public String method;
        public String path;
        public String token;
        public Map<String, String> query = new LinkedHashMap<>();
        public Map<String, String> form = new LinkedHashMap<>();
        public JsonElement json;

        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }
    }

    public static class Account {
        public String id;
        public String email;
        public String name;
        public String password;
        public Date createdAt = new Date();
    }

    private static StubServer instance;

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> bulbs = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> groups = new ConcurrentHashMap<>();
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> pushIds = new ConcurrentHashMap<>();
    /** A request to one of these paths is answered only once its latch opens: still pending. */
    public final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server once and points the app's server setting (bt_bulb.server) at it. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            instance = new StubServer();
            System.setProperty("bt_bulb.server", "http://127.0.0.1:" + instance.server.getAddress().getPort());
        }
        return instance;
    }

    /** Forgets every account, session, bulb, group and recorded request. */
    public void reset() {
        requests.clear();
        accounts.clear();
        sessions.clear();
        bulbs.clear();
        groups.clear();
        messages.clear();
        pushIds.clear();
        holds.clear();
    }

    public Account addAccount(String email, String password, String name) {
        Account account = new Account();
        account.id = String.valueOf(accounts.size() + 1);
        account.email = email;
        account.password = password;
        account.name = name;
        accounts.put(email, account);
        return account;
    }

    /** The last recorded request to the path, or null. */
    public Request last(String method, String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                Request r = requests.get(i);
                if (r.method.equals(method) && r.path.equals(path)) return r;
            }
        }
        return null;
    }

    public int count(String method, String path) {
        int n = 0;
        synchronized (requests) {
            for (Request r : requests) if (r.method.equals(method) && r.path.equals(path)) n++;
        }
        return n;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.token = exchange.getRequestHeaders().getFirst("token");
        parse(exchange.getRequestURI().getRawQuery(), r.query);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body, r.form);
        else if (!body.isEmpty()) r.json = new JsonParser().parse(body);
        requests.add(r);
        CountDownLatch hold = holds.get(r.path);
        try {
            if (hold != null) hold.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

        JsonObject answer = answer(r);
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(Request r) {
        Account session = r.token == null ? null : accounts.get(sessions.getOrDefault(r.token, ""));
        String route = r.method + " " + r.path;
        switch (route) {
            case "POST /signup": {
                if (accounts.containsKey(String.valueOf(r.param("email")))) return ok(false);
                return signedIn(addAccount(r.param("email"), r.param("password"), r.param("name")));
            }
            case "POST /signin": {
                Account account = accounts.get(String.valueOf(r.param("email")));
                if (account == null || !account.password.equals(r.param("password"))) return ok(false);
                return signedIn(account);
            }
            case "POST /getUser":
                return session == null ? ok(false) : user(ok(true), session);
            case "POST /updatePwd": {
                if (session == null || !session.password.equals(r.param("oldPwd"))) return ok(false);
                session.password = r.param("newPwd");
                return ok(true);
            }
            case "POST /forgot": {
                JsonObject o = ok(accounts.containsKey(String.valueOf(r.param("email"))));
                o.addProperty("status", o.get("ok").getAsBoolean() ? "sent_email" : "unknown_email");
                return o;
            }
            case "POST /logout":
                if (r.token != null) sessions.remove(r.token);
                return ok(true);
            case "GET /bulbs": {
                JsonObject o = ok(true);
                o.add("bulbs", gson.toJsonTree(bulbs.values()));
                return o;
            }
            case "POST /bulbs":
                for (JsonElement bulb : r.json.getAsJsonArray()) {
                    bulbs.put(bulb.getAsJsonObject().get("address").getAsString(), bulb.getAsJsonObject());
                }
                return commandAnswer(null);
            case "PUT /bulbs":
                // The controller passes the frame on; its acknowledgement echoes the frame.
                return commandAnswer(r.json.getAsJsonObject().get("data").getAsString());
            case "GET /groups": {
                JsonObject o = ok(true);
                o.add("groups", gson.toJsonTree(groups.values()));
                return o;
            }
            case "POST /groups":
            case "PUT /groups": {
                JsonObject group = r.json.getAsJsonObject();
                String id = group.has("id") ? group.get("id").getAsString() : UUID.randomUUID().toString();
                group.addProperty("id", id);
                groups.put(id, group);
                return ok(true);
            }
            case "PUT /groupBulbs": {
                JsonObject membership = r.json.getAsJsonObject();
                String id = membership.has("group") ? membership.get("group").getAsString() : membership.get("name").getAsString();
                groups.put(id, membership);
                return commandAnswer(null);
            }
            case "DELETE /groups":
                return ok(groups.remove(String.valueOf(r.param("id"))) != null);
            case "POST /storeDevicePushId":
                pushIds.put(r.param("pushId"), r.param("osType"));
                return success(true);
            case "GET /feedback/list": {
                JsonObject o = new JsonObject();
                o.add("messages", gson.toJsonTree(messages));
                return o;
            }
            case "POST /feedback/store":
                messages.add(r.param("message"));
                return success(true);
            case "GET /email/verify":
                return ok(session != null);
            case "POST /fb/auth":
                return ok(false);
            case "GET /track.vendor.devices":
            case "GET /trackBulbLog":
            case "POST /bulb_feedback":
            case "GET /465":
            case "POST /api/smartbulb/addAmazonCustomer.php":
                return new JsonObject();
            default:
                return null;
        }
    }

    private JsonObject signedIn(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.email);
        JsonObject o = user(ok(true), account);
        o.addProperty("token", token);
        return o;
    }

    private JsonObject user(JsonObject o, Account account) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("name", account.name);
        user.addProperty("email", account.email);
        user.addProperty("createdAt", format.format(account.createdAt));
        user.addProperty("daysLife", (System.currentTimeMillis() - account.createdAt.getTime()) / 86_400_000L);
        o.add("user", user);
        return o;
    }

    private JsonObject commandAnswer(String data) {
        JsonObject o = ok(true);
        List<Map<String, String>> replies = new ArrayList<>();
        if (data != null) replies.add(Collections.singletonMap("data", data));
        o.add("responses", gson.toJsonTree(replies));
        return o;
    }

    private static JsonObject ok(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        return o;
    }

    private static JsonObject success(boolean success) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        return o;
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
