/*
 * Scores how well a typed query fits a book's title and author, tolerating one-letter typos. Text
 * is normalized with BookCategories.plain and split into words without common Portuguese articles
 * and prepositions; near decides typo tolerance and relevance combines whole-phrase checks with
 * per-word matching.
 */
package br.com.brivevio.livros;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class BookSearch {
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "a", "o", "as", "os", "um", "uma", "de", "do", "da", "dos", "das", "e", "em", "no",
            "na", "nos", "nas", "para", "por", "com"));

    /**
     * Words are the normalized tokens minus STOP entries, so "O Nome da Rosa" gives "nome" and
     * "rosa".
     */
    static String[] terms(String value) {
        ArrayList<String> out = new ArrayList<>();
        for (String term : BookCategories.plain(value).split(" ")) if (!term.isEmpty() && !STOP.contains(term)) out.add(term);
        return out.toArray(new String[0]);
    }

    /**
     * Words under four letters must be equal; otherwise one substitution, one adjacent swap
     * ("livro" and "lirvo") or one extra letter is allowed.
     */
    static boolean near(String a, String b) {
        if (a.equals(b)) return true;
        int shortSize = Math.min(a.length(), b.length());
        if (shortSize < 4 || Math.abs(a.length() - b.length()) > 1) return false;
        if (a.length() == b.length()) {
            // Same length: at most one substitution or one swap of adjacent letters.
            int first = -1, second = -1;
            for (int i = 0; i < a.length(); i++) if (a.charAt(i) != b.charAt(i)) { if (first < 0) first = i; else if (second < 0) second = i; else return false; }
            return second < 0 || (second == first + 1 && a.charAt(first) == b.charAt(second) && a.charAt(second) == b.charAt(first));
        }
        // Lengths differ by one: at most one extra letter in the longer word.
        String small = a.length() < b.length() ? a : b;
        String big = a.length() < b.length() ? b : a;
        int si = 0, skips = 0;
        // Walks the longer word, advancing in the shorter one only on a match, and fails at the
        // second skipped letter.
        for (int bi = 0; si < small.length() && bi < big.length(); bi++) if (small.charAt(si) == big.charAt(bi)) si++; else if (++skips > 1) return false;
        return true;
    }

    /**
     * Phrase matches score 200, 150 or 125; otherwise every query word must be found and at least
     * one in the title, scoring 95 minus 8 per approximate title hit minus 3 per author-only word,
     * floored at 55. "dom casmuro" against "Dom Casmurro" finds "dom" exactly and "casmuro" near
     * "casmurro", giving 95 - 8 = 87.
     */
    static int relevance(String title, String author, String query) {
        String plainTitle = BookCategories.plain(title), plainQuery = BookCategories.plain(query);
        if (plainQuery.isEmpty()) return 0;
        if (plainTitle.equals(plainQuery)) return 200;
        if (plainTitle.startsWith(plainQuery)) return 150;
        if (plainTitle.contains(plainQuery)) return 125;
        String[] queryTerms = terms(query), titleTerms = terms(title), authorTerms = terms(author);
        if (queryTerms.length == 0) return 0;
        int matched = 0, exact = 0, near = 0;
        for (int qi = 0; qi < queryTerms.length; qi++) {
            String qt = queryTerms[qi];
            boolean titleHit = false, titleNear = false;
            for (String tt : titleTerms) {
                // Only the last query word may be a prefix of at least two letters, so a title
                // still being typed keeps matching.
                if (tt.equals(qt) || (qi == queryTerms.length - 1 && qt.length() >= 2 && tt.startsWith(qt))) titleHit = true;
                else if (near(qt, tt)) titleNear = true;
            }
            if (titleHit || titleNear) {
                matched++; exact++; if (!titleHit) near++;
                continue;
            }
            boolean authorHit = false;
            for (String at : authorTerms) if (at.equals(qt) || near(at, qt)) { authorHit = true; break; }
            if (authorHit) matched++;
        }
        if (matched != queryTerms.length || exact == 0) return 0;
        return Math.max(55, 95 - near * 8 - (matched - exact) * 3);
    }
}
