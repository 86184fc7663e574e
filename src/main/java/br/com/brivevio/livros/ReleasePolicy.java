/*
 * Checks an update record against fixed rules, and computes a file's SHA-256 as lowercase hex.
 */
package br.com.brivevio.livros;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class ReleasePolicy {
    static final String PACKAGE = "br.com.brivevio.livros";
    static final String DOWNLOAD = "https://releases.example/downloads/VLO-Livros.apk";

    static boolean valid(String packageName, String platform, String version, long code,
            long size, String sha256, String url) {
        // Null fields fail, because equals is called on a constant and the null checks come first.
        // Size must be between 10,000 bytes and 200 MiB (209,715,200), and the url must equal
        // DOWNLOAD exactly.
        return PACKAGE.equals(packageName)
                && "android".equals(platform)
                && version != null
                && version.length() <= 40
                && version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                && code > 0
                && code < 1_000_000_000L
                && size >= 10_000L
                && size <= 200L * 1024L * 1024L
                && sha256 != null
                && sha256.matches("[a-fA-F0-9]{64}")
                && DOWNLOAD.equals(url);
    }

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff keeps negative bytes unsigned, so -1 prints as ff.
        for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    static String checksum(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Interruption is checked between 64 KiB reads, and the thread's interrupt flag is
                // left set when this throws.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }
}
