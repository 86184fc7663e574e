/*
 * Query helpers for catalog lookups: author matching, ISBN normalization to a thirteen-digit key,
 * and alternative title strings for retrying a search.
 */
package br.com.brivevio.livros;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

final class CatalogQuery {
    /**
     * Every typed word, stopwords removed, must equal, start or be near some word of use; an empty
     * typed query returns false.
     */
    static boolean author(String use, String typed) {
        String[] found = BookSearch.terms(use), wanted = BookSearch.terms(typed);
        if (wanted.length == 0) return false;
        for (String word : wanted) {
            boolean ok = false;
            for (String item : found) if (item.equals(word) || item.startsWith(word) || BookSearch.near(item, word)) { ok = true; break; }
            if (!ok) return false;
        }
        return true;
    }

    static String isbn(String value) {
        // Removes a leading "ISBN", "ISBN-10" or "ISBN-13" label with any spaces or colons, drops
        // hyphens and whitespace, and uppercases a trailing x.
        return value.replaceFirst("(?i)^isbn(?:-1[03])?[\\s:]*", "").replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
    }

    static String isbnKey(String value) {
        String code = isbn(value);
        if (!CoverText.validIsbn(code)) return "";
        if (code.length() == 13) return code;
        // A ten-character code gets the 978 prefix and a new check digit from alternating weights
        // 1 and 3; 0306406152, if accepted, becomes 9780306406157.
        String body = "978" + code.substring(0, 9);
        int total = 0;
        for (int i = 0; i < body.length(); i++) total += (body.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        return body + ((10 - total % 10) % 10);
    }

    /**
     * Order-preserving and deduplicated: "Dom Casmurro - Machado de Assis" with that author yields
     * the raw text, "dom casmurro" and "Dom Casmurro"; values under two characters are dropped.
     */
    static ArrayList<String> variants(String raw, String useAuthor) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add(raw.trim().replaceAll("\\s+", " "));
        String plainRaw = BookCategories.plain(raw), plainAuthor = BookCategories.plain(useAuthor);
        ArrayList<String> kept = new ArrayList<>();
        for (String word : plainRaw.split(" ")) if (!word.isEmpty() && (plainAuthor.isEmpty() || !Arrays.asList(plainAuthor.split(" ")).contains(word))) kept.add(word);
        if (!kept.isEmpty()) out.add(String.join(" ", kept));
        String main = raw.split("[:;–—]|\\s-\\s", 2)[0].trim();
        if (main.length() >= 2) out.add(main);
        out.add(BookCategories.plain(main));
        ArrayList<String> list = new ArrayList<>();
        for (String value : out) if (value.length() >= 2) list.add(value);
        return list;
    }
}
