// Stand-in for the app's release server (the host of ReleasePolicy.DOWNLOAD), which can't be had
// here. It serves, on loopback, the release manifest that AppRelease.fetch reads
// (/downloads/release.json) describing the APK file it is given (size and SHA-256 computed from
// the file's bytes; version, code and minSdk from its settings), and the file itself
// (/downloads/VLO-Livros.apk). The app reaches it through the setting "vlo.releases".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.Executors;

public final class ReleaseServer {
    /** The address the manifest announces; the app accepts only this one (ReleasePolicy.valid). */
    static final String DOWNLOAD = "https://releases.example/downloads/VLO-Livros.apk";

    private final HttpServer server;
    private volatile Path apk;
    private volatile String version;
    private volatile long code;
    private volatile int minSdk;

    public ReleaseServer(int port, Path apk, String version, long code, int minSdk) throws IOException {
        release(apk, version, code, minSdk);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/downloads/release.json", exchange -> answer(exchange, "application/json",
                manifest().getBytes(StandardCharsets.UTF_8)));
        server.createContext("/downloads/VLO-Livros.apk", exchange -> answer(exchange,
                "application/vnd.android.package-archive", Files.readAllBytes(this.apk)));
        server.start();
    }

    /** Describes another APK file from now on. */
    public void release(Path apk, String version, long code, int minSdk) {
        this.apk = apk;
        this.version = version;
        this.code = code;
        this.minSdk = minSdk;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    String manifest() throws IOException {
        byte[] bytes = Files.readAllBytes(apk);
        String sha256;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
            sha256 = hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        return "{\"package\":\"br.com.brivevio.livros\",\"platform\":\"android\",\"version\":\"" + version
                + "\",\"code\":" + code + ",\"minSdk\":" + minSdk + ",\"size\":" + bytes.length
                + ",\"sha256\":\"" + sha256 + "\",\"url\":\"" + DOWNLOAD + "\"}";
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** java standin.ReleaseServer PORT APK VERSION CODE MIN_SDK */
    public static void main(String[] args) throws Exception {
        ReleaseServer server = new ReleaseServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2],
                Long.parseLong(args[3]), Integer.parseInt(args[4]));
        System.out.println("Release stand-in at " + server.url());
    }
}
