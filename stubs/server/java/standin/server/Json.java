/*
 * Stand-in helpers (stubs/server): JSON replies and the request parsing the sign-in, cloud and
 * device stand-ins share. Not part of the app.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class Json {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Json() {
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static MockResponse reply(int status, Object body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(GSON.toJson(body));
    }

    static MockResponse ok(Object data) {
        return reply(200, data == null ? obj("result", true) : obj("result", true, "data", data));
    }

    static MockResponse error(int code, String msg) {
        return error(200, code, msg);
    }

    static MockResponse error(int status, int code, String msg) {
        return reply(status, obj("result", false, "error", obj("code", code, "msg", msg)));
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    /** The bytes as lower-case hex. */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Query parameters plus the fields of a url-encoded form body. */
    static Map<String, String> form(RecordedRequest request) {
        Map<String, String> map = new HashMap<>();
        query(map, request.getRequestUrl());
        String type = request.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            query(map, HttpUrl.get("http://form/?" + request.getBody().readUtf8()));
        }
        return map;
    }

    private static void query(Map<String, String> map, HttpUrl url) {
        for (String name : url.queryParameterNames()) {
            // HttpUrl.queryParameter gives the first value for a name, so a repeated key keeps
            // only its first value, and a form-body field overwrites a query parameter of the same
            // name because the body is read second.
            map.put(name, url.queryParameter(name));
        }
    }

    /** Fields of a multipart/form-data body: text parts as strings, file parts as bytes. */
    static Map<String, Object> multipart(RecordedRequest request) {
        Map<String, Object> map = new HashMap<>();
        String type = String.valueOf(request.getHeader("Content-Type"));
        byte[] body = request.getBody().readByteArray();
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            int headEnd = indexOf(body, gap, start);
            if (next < 0 || headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + gap.length, next - 2);
            int nameAt = head.indexOf("name=\"") + 6;
            String name = head.substring(nameAt, head.indexOf('"', nameAt));
            map.put(name, head.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
            at = next;
        }
        return map;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key, long otherwise) {
        try {
            return Long.parseLong(str(o, key));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** A JSON array as strings; a single value as a list of one; absent as empty. */
    static List<String> list(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> list.add(x.getAsString()));
        } else if (e != null && !e.isJsonNull()) {
            list.add(e.getAsString());
        }
        return list;
    }
}
