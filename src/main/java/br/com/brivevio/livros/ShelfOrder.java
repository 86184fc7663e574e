/*
 * Keeps a saved shelf order in step with the current books, and checks edits to that order.
 */
package br.com.brivevio.livros;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ShelfOrder {
    /**
     * Saved books still present keep their order, and the non-null current books not yet placed
     * follow in current order, each only once. Saved [B, X, A] with current [A, B, C] gives [B, A,
     * C].
     */
    static ArrayList<String> reconcile(List<String> saved, List<String> current) {
        Set<String> available = new HashSet<>(current);
        Set<String> used = new HashSet<>();
        ArrayList<String> result = new ArrayList<>();
        for (String book : saved)
            if (available.contains(book) && used.add(book)) result.add(book);
        for (String book : current) if (book != null && used.add(book)) result.add(book);
        return result;
    }

    static void validate(List<String> expected, List<String> submitted) {
        if (expected.size() != submitted.size()
                || new HashSet<>(submitted).size() != submitted.size()
                || !new HashSet<>(submitted).equals(new HashSet<>(expected)))
            throw new IllegalArgumentException(
                    "A estante mudou. Abra a grade novamente para organizar.");
    }

    static ArrayList<String> move(List<String> books, String target, int position) {
        // Throws when books holds duplicates, so the remove below takes out the only copy.
        validate(books, books);
        ArrayList<String> result = new ArrayList<>(books);
        if (!result.remove(target) || position < 0 || position >= books.size())
            throw new IllegalArgumentException("Escolha uma posição da estante.");
        result.add(position, target);
        return result;
    }
}
