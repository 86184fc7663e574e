/*
 * Builds book search queries from text recognized on a cover, and scores how well a result page
 * matches a title and author. queries filters positioned fragments, joins nearby single lines and
 * ranks them by weight. It returns up to four strings, led by any valid ISBN in the page text.
 * score uses the same ISBN extraction, so an exact ISBN match beats any text match.
 */
package br.com.brivevio.livros;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CoverText {
    /**
     * Text is trimmed and runs of whitespace are collapsed to one space; lines is kept at least 1
     * so weight never divides by zero.
     */
    static final class Piece {
        final String text;
        final int top;
        final int height;
        final int lines;

        Piece(String raw, int top, int height, int lines) {
            this.text = raw.trim().replaceAll("\\s+", " ");
            this.top = top;
            this.height = height;
            this.lines = Math.max(1, lines);
        }

        /**
         * Height per line times the square root of the length capped at 120: height 60 over 2
         * lines with 30 characters gives 30 × √30 ≈ 164.
         */
        double weight() {
            return height / (double) lines * Math.sqrt(Math.min(120, text.length()));
        }
    }

    /**
     * Requires at least two characters after BookCategories.plain and at most 180 raw characters,
     * and rejects text that contains a listed phrase or wholly matches a listed name.
     */
    private static boolean useful(String value) {
        String normal = BookCategories.plain(value);
        return normal.length() >= 2
                && value.length() <= 180
                && !normal.matches(".*(best seller|bestseller|milhoes de|million copies|mais vendidos|"
                + "new york times|traducao|traduzido|prefacio|edicao|edition|www ).*")
                && !normal.matches("editora.*|mundo cristao|companhia das letras|intrinseca|record|rocco|"
                + "sextante|harpercollins|novo conceito|arqueiro|planeta|suma");
    }

    /**
     * Separators are stripped and x is uppercased first. ISBN-13 needs 978 or 979 and a digit sum
     * weighted 1,3,1,3… that is divisible by 10 (9780306406157 sums to 100). ISBN-10 needs a sum
     * weighted 10 down to 1 that is divisible by 11, with X counting as 10 only in the last place.
     */
    static boolean validIsbn(String raw) {
        String value = raw.replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
        if (value.matches("97[89][0-9]{10}")) {
            int total = 0;
            for (int i = 0; i < 13; i++) total += (value.charAt(i) - '0') * ((i % 2 == 0) ? 1 : 3);
            return total % 10 == 0;
        }
        if (value.matches("[0-9]{9}[0-9X]")) {
            int total = 0;
            for (int i = 0; i < 10; i++) {
                int n = value.charAt(i) == 'X' ? 10 : value.charAt(i) - '0';
                total += n * (10 - i);
            }
            return total % 11 == 0;
        }
        return false;
    }

    /**
     * Candidates may have one space or hyphen between characters and no digit on either side. The
     * first that passes validIsbn is returned without separators and uppercased; otherwise an
     * empty string is returned.
     */
    static String isbn(String value) {
        Matcher match = Pattern.compile("(?<![0-9])(?:97[89](?:[- ]?[0-9]){10}|[0-9](?:[- ]?[0-9]){8}[- ]?[0-9Xx])(?![0-9])").matcher(value);
        while (match.find()) if (validIsbn(match.group())) return match.group().replaceAll("[- ]", "").toUpperCase(Locale.ROOT);
        return "";
    }

    static ArrayList<String> queries(ArrayList<Piece> source, String pageText) {
        ArrayList<Piece> clean = new ArrayList<>();
        ArrayList<Piece> lines = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (Piece piece : source) {
            // Keyed by normalized text plus top, so the same words at two heights both survive.
            if (!useful(piece.text) || !used.add(BookCategories.plain(piece.text) + "@" + piece.top)) continue;
            clean.add(piece);
            if (piece.lines == 1) lines.add(piece);
        }
        Collections.sort(lines, Comparator.comparingInt(value -> value.top));
        for (int i = 0; i < lines.size(); i++) {
            StringBuilder text = new StringBuilder(lines.get(i).text);
            int top = lines.get(i).top;
            int bottom = top + lines.get(i).height;
            for (int j = i + 1; j < Math.min(lines.size(), i + 4); j++) {
                Piece next = lines.get(j);
                // The limit is 2.5 times the larger of the first line's and the next line's
                // height: a 20-high line at top 100 joins one at top 150 (gap 30, limit 50).
                if (next.top - bottom > Math.max(lines.get(i).height, next.height) * 2.5) break;
                text.append(" ").append(next.text);
                bottom = next.top + next.height;
                if (text.length() <= 180) clean.add(new Piece(text.toString(), top, bottom - top, j - i + 1));
            }
        }
        Collections.sort(clean, (a, b) -> Double.compare(b.weight(), a.weight()));
        LinkedHashSet<String> result = new LinkedHashSet<>();
        String mark = isbn(pageText);
        // The ISBN enters first, so when one is found only three text queries follow.
        if (!mark.isEmpty()) result.add(mark);
        Set<String> plain = new HashSet<>();
        for (Piece piece : clean) {
            String value = piece.text.replaceAll("(?i)^isbn[ :]*", "").trim();
            String key = BookCategories.plain(value);
            if (value.length() < 2 || value.length() > 180 || !plain.add(key)) continue;
            result.add(value);
            if (result.size() >= 4) break;
        }
        return new ArrayList<>(result);
    }

    private static boolean seen(String needle, String[] source) {
        for (String value : source) if (needle.equals(value) || BookSearch.near(needle, value)) return true;
        return false;
    }

    /**
     * An ISBN match gives 110, above the best text score of 70+12+20=102. Finding under 65% of the
     * title terms gives 0 (2 of 3 passes, 1 of 2 fails). Three of three title terms plus one of
     * two author terms give 70+12+10=92.
     */
    static int score(String target, String author, String queryIsbn, String pageText) {
        String isbn = isbn(pageText);
        if (!isbn.isEmpty() && isbn.equals(queryIsbn)) return 110;
        String[] pageTerms = BookSearch.terms(pageText);
        String[] titleTerms = BookSearch.terms(target);
        String[] authorTerms = BookSearch.terms(author);
        if (titleTerms.length == 0) return 0;
        int titleHits = 0;
        for (String term : titleTerms) if (seen(term, pageTerms)) titleHits++;
        int authorHits = 0;
        for (String term : authorTerms) if (seen(term, pageTerms)) authorHits++;
        double ratio = titleHits / (double) titleTerms.length;
        if (ratio < 0.65) return 0;
        int points = (int) Math.round(ratio * 70);
        if (titleTerms.length >= 3 && ratio == 1) points += 12;
        if (authorTerms.length > 0) points += (int) Math.round(authorHits * 20.0 / authorTerms.length);
        if (titleTerms.length == 1 && authorHits == 0) points = Math.min(points, 60);
        return points;
    }
}
