/*
 * Assigns a book one category name by matching normalized text against a rule list, and supplies
 * the text normalization the search classes reuse. A rule matches by its own name, by any single
 * term, or by hits from every term group, after texts containing its exclusions are set aside; the
 * highest priority wins.
 */
package br.com.brivevio.livros;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

final class BookCategories {
    /**
     * Terms match alone, each inner array of all must contribute at least one hit, and an exclude
     * term hides a whole text from this rule only.
     */
    static final class Rule {
        final String name; final int priority; final String[] terms; final String[][] all; final String[] exclude;
        Rule(String name, int priority, String[] terms, String[][] all, String[] exclude) {
            this.name = name; this.priority = priority; this.terms = terms; this.all = all; this.exclude = exclude;
        }
    }

    private final Rule[] rules;
    BookCategories(Rule[] rules) { this.rules = rules; }

    /**
     * Decomposes with NFD, drops the accent marks, lowercases and turns each run of non-letters
     * and non-digits into one space, so "Ficção-Científica!" becomes "ficcao cientifica"; null
     * yields "".
     */
    static String plain(String value) {
        String source = value == null ? "" : value;
        return Normalizer.normalize(source, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

    /**
     * Returns "" when the normalized label is a placeholder such as "outros" or "sem categoria",
     * otherwise the trimmed label cut to 70 characters.
     */
    static String clean(String value) {
        String text = value == null ? "" : value.trim();
        if (text.length() > 70) text = text.substring(0, 70);
        String key = plain(text);
        return Arrays.asList("", "outros", "outro", "other", "others", "uncategorized", "sem categoria", "nao identificado", "categoria nao identificada").contains(key) ? "" : text;
    }

    static boolean broad(String value) { return Arrays.asList("", "Literatura", "Ficção").contains(clean(value)); }

    /**
     * Space padding restricts matches to whole words: "arte" is found in "historia da arte" but
     * not in "artes".
     */
    private static boolean has(String plainText, String term) {
        return (" " + plainText + " ").contains(" " + plain(term) + " ");
    }

    private static boolean present(ArrayList<String> texts, String[] terms) {
        for (String term : terms) {
            for (String text : texts) if (has(text, term)) return true;
        }
        return false;
    }

    String classify(String[] values) {
        ArrayList<String> texts = new ArrayList<>();
        // Only the first 160 values and the first 500 characters of each are read; nulls are
        // skipped.
        for (int i = 0; i < values.length && i < 160; i++) {
            String value = values[i];
            if (value != null) texts.add(plain(value.substring(0, Math.min(500, value.length()))));
        }
        Rule selected = null;
        for (Rule rule : rules) {
            ArrayList<String> allowed = new ArrayList<>();
            for (String text : texts) {
                boolean blocked = false;
                for (String exclusion : rule.exclude) if (has(text, exclusion)) { blocked = true; break; }
                if (!blocked) allowed.add(text);
            }
            boolean matched = present(allowed, new String[]{rule.name}) || present(allowed, rule.terms);
            if (!matched && rule.all.length > 0) {
                matched = true;
                for (String[] group : rule.all) if (!present(allowed, group)) { matched = false; break; }
            }
            // The strict comparison keeps the earlier rule on a priority tie; with no match the
            // result is "".
            if (matched && (selected == null || rule.priority > selected.priority)) selected = rule;
        }
        return selected == null ? "" : selected.name;
    }

    String[] names() {
        String[] names = new String[rules.length];
        for (int i = 0; i < rules.length; i++) names[i] = rules[i].name;
        // A Brazilian Portuguese collator sorts accented names beside their base letters rather
        // than by char code.
        Arrays.sort(names, Collator.getInstance(new Locale("pt", "BR")));
        return names;
    }
}
