/*
 * Sends one JSON request to a path under /api/ on the configured server and returns the status,
 * any Set-Cookie header and the parsed body. The session cookie from SessionStore is attached when
 * one is stored, and the new cookie comes back in Response.cookie for the caller to handle. A
 * status of 400 or above is turned into a Failure that carries the body's "code" and "error"
 * fields.
 */
package pl.valdevik.together;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
    static final class Response { int status; String cookie; JSONObject json; }
    static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    static Response call(Context context, String path, String method, JSONObject payload) throws Exception {
        // Rejects any other path before a connection is opened, so requests stay under the /api/
        // tree of the one configured server.
        if (!path.startsWith("/api/")) throw new IllegalArgumentException("Invalid API path");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BuildConfig.SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // A 3xx comes back to the caller as its own status instead of being followed to another
        // location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Origin", BuildConfig.SERVER);
        connection.setRequestProperty("X-ValdeVik-Client", "android");
        String cookie = SessionStore.cookie(context);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (payload != null) {
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(payload.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable error) {
                connection.disconnect();
                throw error;
            }
        }
        Response response = new Response();
        try {
            response.status = connection.getResponseCode();
            response.cookie = connection.getHeaderField("Set-Cookie");
            InputStream source = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (source != null) try (InputStream input = source) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // The size is checked before each write, so 1,998,000 bytes held plus a
                    // 4096-byte read throws and stops reading.
                    if (bytes.size() + count > 2_000_000) throw new IllegalStateException("Odpowiedź serwera jest zbyt duża.");
                    bytes.write(buffer, 0, count);
                }
            }
            // An empty body becomes an empty object, so the opt lookups return their defaults. A
            // body that is not JSON throws here.
            response.json = new JSONObject(bytes.size() == 0 ? "{}" : bytes.toString("UTF-8"));
            // A 403 body with no "error" field gets the fallback message containing 403. Because
            // this throw is inside the try, the finally block still disconnects.
            if (response.status >= 400) throw new Failure(response.status, response.json.optString("code"), response.json.optString("error", "Nie udało się połączyć (" + response.status + ")."));
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
