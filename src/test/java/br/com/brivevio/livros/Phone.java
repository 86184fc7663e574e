/*
 * Acts as a second reader's device that talks to the test backend over plain HTTP, and makes sure
 * that backend is running. backend() starts a BackendServer on the port named by the vlo.backend
 * property. Each Phone ends up with a token and a user JSON, taken either from an installation key
 * or from the start, approve and exchange device sign-in in google(). Every request goes through
 * the static call().
 */
package br.com.brivevio.livros;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import standin.BackendServer;

/**
 * Another reader's phone talking to the backend stand-in the way the app does; also starts the
 * stand-in at the address the tests point the app at (the setting "vlo.backend").
 */
final class Phone {
    /**
     * Bearer token that the instance call() sends, read from the server's session response.
     */
    final String token;
    final JSONObject user;

    /**
     * The port is the text after the last colon, so a value ending in ":8080" gives 8080. A
     * BindException is taken to mean a server already listens there.
     */
    static void backend() throws Exception {
        String url = System.getProperty("vlo.backend");
        try {
            new BackendServer(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this run
        }
    }

    Phone(String name) throws Exception {
        // Two random UUIDs make a key that no earlier Phone has presented.
        JSONObject session = call("POST", "/api/auth/installation",
                new JSONObject().put("key", UUID.randomUUID() + "-" + UUID.randomUUID()).put("name", name), "");
        token = session.getString("token");
        user = session.getJSONObject("user");
    }

    /** A phone signed in with a Google account through the sign-in stand-in. */
    static Phone google(String account) throws Exception {
        // Only the challenge goes to start: the verifier's SHA-256, in URL-safe Base64 without
        // padding. The exchange must then send the verifier itself.
        String verifier = UUID.randomUUID() + "-" + UUID.randomUUID();
        String challenge = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
        JSONObject start = call("POST", "/api/auth/device/start", new JSONObject().put("challenge", challenge), "");
        approve(start.getString("loginUrl"), account);
        String token = call("POST", "/api/auth/device/exchange",
                new JSONObject().put("ticket", start.getString("ticket")).put("verifier", verifier), "").getString("token");
        // Only the token is read from the exchange. The user JSON comes from a second,
        // authenticated request to /api/session.
        return new Phone(token, call("GET", "/api/session", null, token).getJSONObject("user"));
    }

    private Phone(String token, JSONObject user) {
        this.token = token;
        this.user = user;
    }

    /** Opens the sign-in page as the browser would, choosing the Google account. */
    static void approve(String loginUrl, String account) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(loginUrl + "?account=" + account).openConnection();
        // Any status other than 200 fails the sign-in. The body is then read in full.
        if (page.getResponseCode() != 200) throw new IllegalStateException("login page " + page.getResponseCode());
        page.getInputStream().readAllBytes();
    }

    String handle() {
        return user.optString("handle");
    }

    JSONObject call(String method, String path, JSONObject body) throws Exception {
        return call(method, path, body, token);
    }

    static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("vlo.backend") + path).openConnection();
        connection.setRequestMethod(method);
        // An empty token means no Authorization header. A null token would throw here, so
        // anonymous callers pass "".
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For a status of 400 or more, the error stream is read and the exception message starts
        // with the status, such as "404 …", which callers check with startsWith.
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) throw new IllegalStateException(status + " " + text);
            return new JSONObject(text);
        }
    }
}
