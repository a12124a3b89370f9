/* Backend replacement (stubs/server): a small local stand-in for the app's backend server, not the real one.
 * Helpers for the app's request protocol: the auth MD5, the AES password encryption (as the app's
 * Utility does it), the raw "params" text of a request, lenient JSON reads and server dates. */
package com.mimelor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Protocol {

    private Protocol() {
    }

    /** Lowercase hex MD5, left-padded with 0 to 32 characters. */
    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            String hex = new BigInteger(1, md.digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
            while (hex.length() < 32) {
                hex = "0" + hex;
            }
            return hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 (line breaks allowed) of AES/ECB/PKCS5Padding with the key's bytes; null when it does not decrypt. */
    public static String decryptPassword(String encrypted, String key) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Base64.getMimeDecoder().decode(encrypted.replaceAll("\\s", ""));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The app's encryption, for tests and tools: Base64 of AES/ECB/PKCS5Padding. */
    public static String encryptPassword(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The exact text of the top-level "params" value of a JSON body (the part the auth MD5 covers),
     * or null when there is none. Strings and escapes are skipped while matching braces.
     */
    public static String rawParams(String body) {
        int depth = 0;
        int i = 0;
        int n = body.length();
        while (i < n) {
            char c = body.charAt(i);
            if (c == '"') {
                int end = skipString(body, i);
                if (depth == 1 && body.substring(i, end).equals("\"params\"")) {
                    int j = end;
                    while (j < n && (Character.isWhitespace(body.charAt(j)) || body.charAt(j) == ':')) {
                        j++;
                    }
                    int valueEnd = skipValue(body, j);
                    return body.substring(j, valueEnd);
                }
                i = end;
                continue;
            }
            if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
            i++;
        }
        return null;
    }

    private static int skipString(String s, int start) {
        int i = start + 1;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            if (c == '"') {
                return i + 1;
            }
            i++;
        }
        return s.length();
    }

    private static int skipValue(String s, int start) {
        if (start >= s.length()) {
            return start;
        }
        char c = s.charAt(start);
        if (c == '"') {
            return skipString(s, start);
        }
        if (c == '{' || c == '[') {
            int depth = 0;
            int i = start;
            while (i < s.length()) {
                char d = s.charAt(i);
                if (d == '"') {
                    i = skipString(s, i);
                    continue;
                }
                if (d == '{' || d == '[') {
                    depth++;
                } else if (d == '}' || d == ']') {
                    depth--;
                    if (depth == 0) {
                        return i + 1;
                    }
                }
                i++;
            }
            return s.length();
        }
        int i = start;
        while (i < s.length() && s.charAt(i) != ',' && s.charAt(i) != '}') {
            i++;
        }
        return i;
    }

    // ---- lenient reads (the app may send 5, 5.0 or "5")

    public static boolean has(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull();
    }

    public static String str(JsonObject o, String key) {
        if (!has(o, key)) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static Integer integer(JsonObject o, String key) {
        if (!has(o, key)) {
            return null;
        }
        try {
            JsonElement e = o.get(key);
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                return (int) e.getAsDouble();
            }
            String s = e.getAsString().trim();
            return s.isEmpty() ? null : (int) Double.parseDouble(s);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Double dbl(JsonObject o, String key) {
        if (!has(o, key)) {
            return null;
        }
        try {
            return o.get(key).getAsDouble();
        } catch (Exception ex) {
            return null;
        }
    }

    public static JsonObject obj(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    public static JsonArray arr(JsonObject o, String key) {
        return has(o, key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : null;
    }

    /** Deep copy (Gson 2.2.2 has no public deepCopy). */
    public static JsonElement copy(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (e.isJsonPrimitive()) {
            return e;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(copy(x));
            }
            return a;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
            o.add(en.getKey(), copy(en.getValue()));
        }
        return o;
    }

    public static JsonArray intArray(Iterable<Integer> ids) {
        JsonArray a = new JsonArray();
        for (Integer id : ids) {
            a.add(new JsonPrimitive(id));
        }
        return a;
    }

    // ---- dates (yyyy-MM-dd HH:mm:ss in this machine's time zone, like the app)

    public static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /** Milliseconds of a server date, or null when the text is absent, "", "0" or not a date. */
    public static Long parse(String pattern, String text) {
        if (text == null || text.trim().isEmpty() || text.trim().equals("0")) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim()).getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
