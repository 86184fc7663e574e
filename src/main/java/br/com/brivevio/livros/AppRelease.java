/*
 * Reads the release manifest from the release server and keeps its fields only when
 * ReleasePolicy.valid accepts them, otherwise the constructor throws. json writes the same keys
 * back out.
 */
package br.com.brivevio.livros;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The release manifest published beside the APK on the release server. A manifest that
 * ReleasePolicy.valid refuses is never built, so callers only ever see a checked release.
 */
final class AppRelease {
    /** The release server; the setting "vlo.releases" points it elsewhere (a stand-in). */
    static String server() {
        // The default base is ReleasePolicy.DOWNLOAD cut off just before "/downloads/", and fetch
        // adds that path back.
        return System.getProperty("vlo.releases", ReleasePolicy.DOWNLOAD.substring(0, ReleasePolicy.DOWNLOAD.indexOf("/downloads/")));
    }

    final String packageName, platform, version, sha256, url;
    final long code, size;
    final int minSdk;

    AppRelease(JSONObject json) {
        packageName = json.optString("package");
        platform = json.optString("platform");
        version = json.optString("version");
        code = json.optLong("code");
        // A manifest without minSdk defaults to 1, which passes on every device.
        minSdk = json.optInt("minSdk", 1);
        size = json.optLong("size");
        // The hash is lowercased before validation, so the case used in the manifest does not
        // matter.
        sha256 = json.optString("sha256").toLowerCase(java.util.Locale.ROOT);
        url = json.optString("url");
        if (!ReleasePolicy.valid(packageName, platform, version, code, size, sha256, url))
            throw new IllegalArgumentException("Manifesto de atualização inválido.");
    }

    static AppRelease fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + "/downloads/release.json").openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so a 3xx reply fails the 200 check instead of reading
        // another host.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IllegalStateException("HTTP " + connection.getResponseCode());
            // The body is read with a 64 × 1024 = 65536-byte limit passed to OnlineClient.read.
            return new AppRelease(new JSONObject(new String(OnlineClient.read(connection.getInputStream(), 64 * 1024),
                    StandardCharsets.UTF_8)));
        } finally {
            connection.disconnect();
        }
    }

    String json() {
        try {
            return new JSONObject().put("package", packageName).put("platform", platform).put("version", version)
                    .put("code", code).put("minSdk", minSdk).put("size", size).put("sha256", sha256).put("url", url).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
