/*
 * Small pure helpers that build notification text and decide which requests and updates count as
 * new.
 */
package br.com.brivevio.livros;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class NotificationPolicy {
    static String recommendationText(String sender, String title) {
        String from = sender == null || sender.trim().isEmpty() ? "Um amigo" : sender.trim();
        String book = title == null || title.trim().isEmpty() ? "um livro" : title.trim();
        return from + " sugeriu “" + book + "” para você!";
    }

    static String requestKey(String friend, long createdAt) {
        String normalized = friend == null ? "" : friend.trim().toLowerCase(Locale.ROOT);
        // The trimmed, lowercased name must be 3 to 40 characters from a-z, 0-9, _ or -, and may
        // not start with _ or -. Negative times become 0, so " Ana_B" at 1700 gives "ana_b:1700";
        // any other name gives an empty string.
        return normalized.matches("[a-z0-9][a-z0-9_-]{2,39}")
                ? normalized + ":" + Math.max(0L, createdAt) : "";
    }

    static Set<String> unseen(Set<String> current, Set<String> known) {
        Set<String> result = new HashSet<>(current);
        result.removeAll(known);
        return result;
    }

    static boolean updateAvailable(long current, long latest, long skipped) {
        return latest > current && latest > 0 && latest != skipped;
    }
}
