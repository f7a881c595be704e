/*
 * Stand-in for the ValdeVik server (not the real one, which can't be had here): a small working
 * replacement written from the Android app's calls. It keeps sessions, location leases with a real
 * expiry, the latest position of each lease, registered push devices, and serves the update file it
 * is given with its real size and SHA-256. It listens on 127.0.0.1:443 over HTTPS with the
 * self-signed certificate that the build makes for app-server.example.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ValdeVikServer {
    static final String COOKIE = "valdevik_session";
    /** How long a continuous lease lasts from its start or last renewal; the app renews it on its minute check. */
    static final long LEASE = 15 * 60_000L;
    private static final Pattern LOCATIONS = Pattern.compile("/api/locations/([^/]+)(?:/(start|renew))?");

    public static final class Lease { public String group, device, user; public boolean continuous, ended; public long expires; public JSONObject position; }
    static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code, String error) { super(error); this.status = status; this.code = code; }
    }

    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Leases by their session id. */
    public final Map<String, Lease> leases = new ConcurrentHashMap<>();
    /** Registered push devices by installation: {token, consent, user}. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** The published update: the file with its versionCode and versionName, set as one so that a request never reads a mix. */
    private record Update(Path file, int versionCode, String versionName) {}
    private volatile Update update;

    /** Starts the server with the PKCS12 key store that the build made. */
    public static ValdeVikServer start(String keystore) throws Exception {
        char[] password = "valdevik".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(keystore))) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        ValdeVikServer server = new ValdeVikServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", server::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return server;
    }

    /** Arguments: the key store, then optionally the update file, its versionCode and versionName. */
    public static void main(String[] args) throws Exception {
        ValdeVikServer server = start(args[0]);
        if (args.length > 3) server.publish(Path.of(args[1]), Integer.parseInt(args[2]), args[3]);
        System.out.println("ValdeVik stand-in server: https://app-server.example on 127.0.0.1:443");
    }

    /** Offers this file as the app's update; its size and SHA-256 are read from the file at each request. */
    public void publish(Path file, int code, String name) { update = file == null ? null : new Update(file, code, name); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/downloads/android/") && method.equals("GET")) { download(exchange, path); return; }
            JSONObject input = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            if (path.equals("/api/session") && method.equals("POST")) {
                String user = input.optString("user");
                if (user.isEmpty()) throw new Failure(400, "invalid", "Podaj nazwę użytkownika.");
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Secure; HttpOnly");
                answer = new JSONObject().put("user", user);
            } else {
                String session = cookie(exchange), user = session == null ? null : sessions.get(session);
                if (user == null) throw new Failure(401, "unauthorized", "Zaloguj się ponownie.");
                answer = api(method, path, input, user);
            }
        } catch (Failure failure) {
            status = failure.status; answer = new JSONObject(Map.of("code", failure.code, "error", failure.getMessage()));
        } catch (Exception error) {
            status = 400; answer = new JSONObject(Map.of("code", "invalid", "error", "Niepoprawne żądanie."));
        }
        if (answer == null) send(exchange, 204, "application/json", new byte[0]);
        else send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject api(String method, String path, JSONObject input, String user) throws Exception {
        long now = System.currentTimeMillis();
        if (path.equals("/api/android/devices") && method.equals("POST")) {
            String installation = input.optString("installation"), token = input.optString("token");
            if (installation.isEmpty() || token.isEmpty()) throw new Failure(400, "invalid", "Brak identyfikatora urządzenia.");
            devices.put(installation, new JSONObject().put("token", token).put("consent", input.optBoolean("consent")).put("user", user));
            return new JSONObject();
        }
        Matcher match = LOCATIONS.matcher(path);
        if (!match.matches()) throw new Failure(404, "not_found", "Nie ma takiego adresu.");
        String group = match.group(1), action = match.group(2) == null ? method : method + " " + match.group(2);
        String device = input.optString("device");
        switch (action) {
            case "POST start": {
                boolean continuous = input.optBoolean("continuous"); double minutes = input.optDouble("minutes", 0);
                if (device.isEmpty() || (!continuous && !(minutes > 0 && minutes <= 1440))) throw new Failure(400, "invalid", "Niepoprawne udostępnianie.");
                end(group, device, user, null);
                Lease lease = new Lease();
                lease.group = group; lease.device = device; lease.user = user; lease.continuous = continuous;
                lease.expires = now + (continuous ? LEASE : (long) (minutes * 60_000));
                String session = UUID.randomUUID().toString();
                leases.put(session, lease);
                return new JSONObject().put("session", session).put("expires", lease.expires);
            }
            case "POST renew": {
                Lease lease = active(input.optString("session"), group, user, now);
                if (!lease.continuous || !lease.device.equals(device)) throw expired();
                lease.expires = now + LEASE;
                return new JSONObject().put("expires", lease.expires);
            }
            case "PUT": {
                Lease lease = active(input.optString("session"), group, user, now);
                double latitude = input.getDouble("latitude"), longitude = input.getDouble("longitude");
                if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new Failure(400, "invalid", "Niepoprawna pozycja.");
                lease.position = new JSONObject().put("user", user).put("latitude", latitude).put("longitude", longitude).put("accuracy", input.optDouble("accuracy", 1000)).put("at", now);
                return new JSONObject();
            }
            case "DELETE": {
                if (device.isEmpty()) throw new Failure(400, "invalid", "Brak identyfikatora urządzenia.");
                end(group, device, user, input.optString("session", null));
                return null;
            }
            case "GET": {
                JSONArray positions = new JSONArray();
                for (Lease lease : leases.values()) if (lease.group.equals(group) && !lease.ended && lease.expires > now && lease.position != null) positions.put(lease.position);
                return new JSONObject().put("positions", positions);
            }
            default: throw new Failure(405, "method_not_allowed", "Niedozwolona metoda.");
        }
    }

    /** Ends the named lease of the user's in the group, or without a name all of the device's there. */
    private void end(String group, String device, String user, String session) {
        leases.forEach((id, lease) -> { if (lease.group.equals(group) && lease.user.equals(user) && (session == null ? lease.device.equals(device) : session.equals(id))) lease.ended = true; });
    }

    private Lease active(String session, String group, String user, long now) throws Failure {
        Lease lease = leases.get(session);
        if (lease == null || lease.ended || lease.expires <= now || !lease.group.equals(group) || !lease.user.equals(user)) throw expired();
        return lease;
    }

    private static Failure expired() { return new Failure(410, "lease_expired", "Udostępnianie wygasło."); }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String pair : header.split(";")) { String[] part = pair.trim().split("=", 2); if (part.length == 2 && part[0].equals(COOKIE)) return part[1]; }
        return null;
    }

    /** latest.json is worked out from the update file as it is now; the file itself is served under its own name. */
    private void download(HttpExchange exchange, String path) throws IOException {
        Update update = this.update;
        if (update == null || !Files.isRegularFile(update.file())) { send(exchange, 404, "text/plain", new byte[0]); return; }
        String name = "/downloads/android/" + update.file().getFileName();
        if (!path.equals(name) && !path.equals("/downloads/android/latest.json")) { send(exchange, 404, "text/plain", new byte[0]); return; }
        byte[] file = Files.readAllBytes(update.file());
        if (path.equals(name)) { send(exchange, 200, "application/vnd.android.package-archive", file); return; }
        StringBuilder digest = new StringBuilder();
        try { for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) digest.append(String.format("%02x", b & 0xff)); } catch (Exception e) { throw new IOException(e); }
        JSONObject manifest = new JSONObject(Map.of("versionCode", update.versionCode(), "versionName", update.versionName(), "url", "https://" + exchange.getRequestHeaders().getFirst("Host") + name, "sha256", digest.toString(), "bytes", file.length));
        send(exchange, 200, "application/json", manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
