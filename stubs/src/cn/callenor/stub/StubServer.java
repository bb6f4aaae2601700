package cn.callenor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's server: a small HTTP server on a free loopback port, started
 * in-process by the start and by tests. Its state lives in memory, loaded from a seed JSON file;
 * every answer is computed from that state and the request, and what the app saves is kept.
 */
public final class StubServer {
    public static final String SEED = "stubs/seed.json";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");

    /** An HTTP error answered as {"message": …}. */
    public static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    interface Route { Object answer(Call call) throws Exception; }

    /** One request: its query, JSON body or multipart file, and the signed-in user. */
    public final class Call {
        final Map<String, String> query = new HashMap<>();
        final JSONObject body;
        final String type;
        final byte[] raw;
        final Long userId;

        Call(HttpExchange exchange) throws IOException, JSONException {
            String text = exchange.getRequestURI().getRawQuery();
            if (text != null) for (String pair : text.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) query.put(decode(pair.substring(0, split)), decode(pair.substring(split + 1)));
            }
            type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            try (InputStream input = exchange.getRequestBody()) { raw = input.readAllBytes(); }
            body = type.startsWith("application/json") && raw.length > 0 ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            userId = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        }

        String query(String name) { return query.getOrDefault(name, ""); }

        /** The signed-in user, or a 401. */
        JSONObject user() throws JSONException {
            JSONObject user = userId == null ? null : find("users", userId);
            if (user == null) throw new Refusal(401, "登录已失效，请重新登录");
            return user;
        }

        /** The shop that the signed-in user owns or works for, or a 403. */
        JSONObject shop() throws JSONException {
            JSONObject shop = shopOf(user());
            if (shop == null) throw new Refusal(403, "账号尚未关联门店");
            return shop;
        }

        long shopId() throws JSONException { return shop().getLong("id"); }

        /** The bytes of the one multipart file field with that name, or a 400. */
        byte[] file(String field) {
            int boundaryAt = type.indexOf("boundary=");
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            if (boundaryAt < 0 || !text.contains("name=\"" + field + "\"")) throw new Refusal(400, "请选择要上传的文件");
            String boundary = "--" + type.substring(boundaryAt + 9);
            int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"" + field + "\"")) + 4, end = text.indexOf("\r\n" + boundary, start);
            if (end <= start) throw new Refusal(400, "上传的文件为空");
            return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    public final JSONObject state;
    public final Map<String, Long> tokens = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public final Map<String, String> captchas = new HashMap<>();
    public final Map<String, String[]> sms = new HashMap<>();
    final Map<String, Route> routes = new HashMap<>();
    final HttpServer http;
    long nextId = 100000;

    public StubServer(String seed) throws IOException, JSONException {
        String text = dated(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        state = new JSONObject(text);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        java.util.regex.Matcher pictures = java.util.regex.Pattern.compile("/uploads/seed/[a-z]+\\.png").matcher(text);
        while (pictures.find()) files.put(pictures.group(), Pictures.placeholder(0xF2A93B ^ pictures.group().hashCode() & 0x3F3F3F));
        AuthRoutes.register(this);
        OrderRoutes.register(this);
        GoodsRoutes.register(this);
        MoneyRoutes.register(this);
        SocialRoutes.register(this);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? args[0] : SEED);
        System.out.println("stub server at " + server.address());
    }

    public String address() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    void on(String method, String path, Route route) { routes.put(method + " " + path, route); }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            if (exchange.getRequestMethod().equals("GET") && files.containsKey(path)) {
                out = files.get(path);
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else {
                Route route = routes.get(exchange.getRequestMethod() + " " + path);
                if (route == null) throw new Refusal(404, "接口不存在：" + path);
                Object answer = route.answer(new Call(exchange));
                out = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            out = ("{\"message\": " + JSONObject.quote(refusal.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = e instanceof JSONException || e instanceof NumberFormatException ? 400 : 500;
            out = ("{\"message\": \"" + (status == 400 ? "请求格式错误" : "服务器错误") + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(out); }
    }

    // ---- state helpers shared by the routes ----

    JSONArray list(String name) throws JSONException {
        if (!state.has(name)) state.put(name, new JSONArray());
        return state.getJSONArray(name);
    }

    JSONObject find(String list, long id) throws JSONException {
        JSONArray rows = list(list);
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optLong("id") == id) return rows.getJSONObject(i);
        return null;
    }

    /** The row with that id in the list, belonging to the shop, or a 404. */
    JSONObject owned(String list, long id, long shopId, String missing) throws JSONException {
        JSONObject row = find(list, id);
        if (row == null || row.optLong("merchantId") != shopId) throw new Refusal(404, missing);
        return row;
    }

    /** The rows of the list that belong to the shop. */
    JSONArray ofShop(String list, long shopId) throws JSONException {
        JSONArray rows = list(list), result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optLong("merchantId") == shopId) result.put(rows.getJSONObject(i));
        return result;
    }

    void remove(String list, JSONObject row) throws JSONException {
        JSONArray rows = list(list);
        for (int i = 0; i < rows.length(); i++) if (rows.get(i) == row) { rows.remove(i); return; }
    }

    JSONObject shopOf(JSONObject user) throws JSONException {
        JSONArray shops = list("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject shop = shops.getJSONObject(i);
            JSONArray staff = shop.optJSONArray("staffIds");
            if (shop.optLong("ownerId") == user.getLong("id")) return shop;
            for (int j = 0; staff != null && j < staff.length(); j++) if (staff.optLong(j) == user.getLong("id")) return shop;
        }
        return null;
    }

    long id() { return ++nextId; }

    public String token(long userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    static String now() { return LocalDateTime.now(CHINA).format(TIME); }

    static JSONObject json(Object... values) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i + 1 < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }

    /** A body field that must not be empty, or a 400 with the message. */
    static String need(JSONObject body, String name, String message) {
        String value = body.optString(name).trim();
        if (value.isEmpty()) throw new Refusal(400, message);
        return value;
    }

    static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    /**
     * Seed times are written relative to the day the server starts: "today 09:30" or "-2d 18:00"
     * become China times of that day.
     */
    static String dated(String seed) {
        java.util.regex.Matcher match = java.util.regex.Pattern.compile("\"(today|-(\\d+)d) (\\d\\d:\\d\\d)\"").matcher(seed);
        StringBuilder result = new StringBuilder();
        while (match.find()) {
            int back = match.group(2) == null ? 0 : Integer.parseInt(match.group(2));
            match.appendReplacement(result, "\"" + LocalDateTime.now(CHINA).toLocalDate().minusDays(back) + " " + match.group(3) + ":00\"");
        }
        return match.appendTail(result).toString();
    }
}
