/*
 * Working replacement for the A/B server behind ABTestSetting's URLs, which cannot be had here.
 * It listens on a free port of this machine, takes HTTP CONNECT (the JVM's https.proxyHost and
 * https.proxyPort point the library at it), then speaks TLS with the self-signed certificate in
 * abserver.p12 and serves POST /token and POST /api/abtest by the rules of a JSON data file
 * (sample: abserver.json): logins, HMAC-signed tokens that expire, projects with a revision and
 * experiments, and one variant per experiment chosen from the device's gaid.
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AbServer implements Closeable {

    static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** The path of every request served, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final JSONObject data;
    private final byte[] signingKey = new byte[32];
    private final SSLSocketFactory tls;
    private final ServerSocket serverSocket;

    public AbServer(String dataJson) throws Exception {
        data = new JSONObject(dataJson);
        new SecureRandom().nextBytes(signingKey);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = AbServer.class.getResourceAsStream("/abserver.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        startDaemon(this::acceptLoop);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "AbServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                startDaemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            String[] connect = readLine(socket.getInputStream()).split(" ");
            readHeaders(socket.getInputStream());
            if (connect.length < 2 || !"CONNECT".equals(connect[0])) {
                socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(ISO_8859_1));
                return;
            }
            socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(ISO_8859_1));
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            try (SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), true)) {
                ssl.setUseClientMode(false);
                InputStream in = ssl.getInputStream();
                String[] request = readLine(in).split(" ");
                Map<String, String> headers = readHeaders(in);
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                requests.add(request[1]);
                JSONObject answer = answer(request[0], request[1], headers.get("authorization"), new String(body, UTF_8));
                byte[] json = answer.toString().getBytes(UTF_8);
                int status = answer.getInt("status");
                OutputStream out = ssl.getOutputStream();
                out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json"
                        + "\r\nContent-Length: " + json.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
                out.write(json);
                out.flush();
            }
        } catch (Exception e) {
            // The client went away or spoke no HTTP over TLS: nothing to answer.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(ISO_8859_1);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private JSONObject answer(String method, String path, String authorization, String body) throws Exception {
        if (!"POST".equals(method)) {
            return error(405, "method not allowed");
        }
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            return error(400, "body is not a JSON object");
        }
        switch (path) {
            case "/token":
                return token(request);
            case "/api/abtest":
                return variants(authorization, request);
            default:
                return error(404, "no such api");
        }
    }

    private JSONObject token(JSONObject request) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(request.optString("username"))
                    && user.getString("password").equals(request.optString("password"))) {
                long expires = System.currentTimeMillis() / 1000 + data.getLong("token_lifetime_seconds");
                String claims = base64(new JSONObject().put("user", user.getString("username"))
                        .put("exp", expires).toString().getBytes(UTF_8));
                return ok(new JSONObject().put("token", claims + "." + base64(sign(claims))));
            }
        }
        return error(401, "username or password is incorrect");
    }

    private JSONObject variants(String authorization, JSONObject request) throws Exception {
        if (null == authorization || !authorization.startsWith("Bearer ")) {
            return error(401, "token is missing");
        }
        String[] token = authorization.substring("Bearer ".length()).split("\\.");
        if (token.length != 2) {
            return error(401, "token is malformed");
        }
        if (!MessageDigest.isEqual(base64(sign(token[0])).getBytes(UTF_8), token[1].getBytes(UTF_8))) {
            return error(401, "signature is invalid");
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token[0]), UTF_8));
        if (claims.getLong("exp") <= System.currentTimeMillis() / 1000) {
            return error(401, "Token is expired");
        }
        JSONObject project = project(request.optLong("project_id"));
        if (null == project) {
            return error(404, "project not found");
        }
        String gaid = request.optString("gaid");
        if (gaid.isEmpty()) {
            return error(400, "gaid is missing");
        }
        long revision = project.getLong("revision");
        if (request.optLong("revision") == revision) {
            return new JSONObject().put("status", 200).put("message", "no new content");
        }
        JSONArray targetVars = new JSONArray();
        JSONArray experiments = project.getJSONArray("experiments");
        for (int i = 0; i < experiments.length(); i++) {
            JSONObject experiment = experiments.getJSONObject(i);
            JSONArray choices = experiment.getJSONArray("variants");
            JSONObject variant = choices.getJSONObject(bucket(gaid + ":" + experiment.getLong("exp_id"), choices.length()));
            targetVars.put(new JSONObject().put("exp_id", experiment.getLong("exp_id"))
                    .put("layer_id", experiment.getLong("layer_id"))
                    .put("id", variant.getLong("id"))
                    .put("info", variant.opt("info")));
        }
        return ok(new JSONObject().put("target_vars", targetVars).put("project_info", new JSONObject()
                .put("revision", revision).put("interval_seconds", project.getLong("interval_seconds"))));
    }

    private JSONObject project(long projectId) throws JSONException {
        JSONArray projects = data.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).getLong("project_id") == projectId) {
                return projects.getJSONObject(i);
            }
        }
        return null;
    }

    /** The same device always lands in the same one of n buckets for an experiment. */
    private static int bucket(String seed, int n) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF_8));
        return (int) (((hash[0] & 0xffL) << 24 | (hash[1] & 0xff) << 16 | (hash[2] & 0xff) << 8 | (hash[3] & 0xff)) % n);
    }

    private byte[] sign(String claims) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return mac.doFinal(claims.getBytes(UTF_8));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", 200).put("data", data);
    }

    private static JSONObject error(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }
}
