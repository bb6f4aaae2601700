package cn.callenor.merchant;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON over HTTP to the platform's server with the merchant's bearer token. The token and the
 * app's settings live in prefs; the "server" setting points the app at another address.
 */
final class NativeApi {
    static final String SERVER = "https://www.merchant-site.example";

    /** Thrown for any HTTP error status, carrying the server's message. */
    static final class Failure extends IOException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    final SharedPreferences prefs;
    volatile String token;

    NativeApi(Context context) {
        prefs = context.getSharedPreferences("merchant", Context.MODE_PRIVATE);
        token = prefs.getString("token", "");
    }

    String server() { return prefs.getString("server", SERVER); }

    /** Stores the token, or clears it when empty. */
    void session(String value) {
        token = value;
        prefs.edit().putString("token", value).apply();
    }

    Object get(String path) throws IOException { return send("GET", path, null, null); }

    Object call(String path, JSONObject body) throws IOException {
        return send("POST", path, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the file behind uri as one multipart field. */
    Object upload(Context context, Uri uri, String path, String field) throws IOException {
        String type = context.getContentResolver().getType(uri);
        if (type == null) type = "image/jpeg";
        byte[] data;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("无法读取所选文件");
            data = read(input, 20 * 1024 * 1024);
        }
        String boundary = "merchant" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"upload." + (type.endsWith("png") ? "png" : "jpg")
                + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    Object send(String method, String path, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = stream == null ? "" : new String(read(stream, 8 * 1024 * 1024), StandardCharsets.UTF_8).trim();
            Object value = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
            if (status >= 400) {
                String message = obj(value).optString("message");
                throw new Failure(status, message.isEmpty() ? "请求失败（" + status + "）" : message);
            }
            return value;
        } catch (Failure failure) {
            throw failure;
        } catch (JSONException e) {
            throw new IOException("服务器返回格式错误");
        } catch (IOException e) {
            throw new IOException("网络暂时不可用，请稍后重试", e);
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject obj(Object value) { return value instanceof JSONObject ? (JSONObject) value : new JSONObject(); }

    static JSONArray arr(Object value) { return value instanceof JSONArray ? (JSONArray) value : new JSONArray(); }

    /** Builds an object from name and value pairs. */
    static JSONObject json(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i + 1 < values.length; i += 2) result.put(String.valueOf(values[i]), values[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    static String enc(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    /** Reads the whole stream, refusing more than max bytes. */
    static byte[] read(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) > 0; ) {
            if (output.size() + count > max) throw new IOException("内容超过大小限制");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
