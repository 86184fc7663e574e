/*
 * Pins the pure rules behind the app's work to exact inputs and results: shelf ordering, search
 * scoring, category rules, ISBN and title normalizing, reading cover text, catalog queries and
 * barcode decoding. No Android or server setup is used; each test calls the static methods or a
 * hand-built BookCategories directly.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: shelf order, search relevance, categories, ISBNs, cover text. */
public class RulesTest {
    @Test
    public void shelfOrderReconcilesMovesAndValidates() {
        // The saved order c, x, a, c is matched against current ids a, b, null, c, d to give c, a,
        // b, d. The unknown "x", the repeated "c" and the null are dropped, and the missing b and
        // d are added in their current order.
        assertEquals(List.of("c", "a", "b", "d"), ShelfOrder.reconcile(List.of("c", "x", "a", "c"), Arrays.asList("a", "b", null, "c", "d")));
        // The index is the final position, so moving "a" to 2 in a, b, c gives b, c, a. The next
        // three calls expect a throw for an index past the end, an id that is absent, and a list
        // with duplicates.
        assertEquals(List.of("b", "c", "a"), ShelfOrder.move(List.of("a", "b", "c"), "a", 2));
        assertThrows(IllegalArgumentException.class, () -> ShelfOrder.move(List.of("a", "b"), "a", 2));
        assertThrows(IllegalArgumentException.class, () -> ShelfOrder.move(List.of("a", "b"), "z", 0));
        assertThrows(IllegalArgumentException.class, () -> ShelfOrder.move(List.of("a", "a"), "a", 0));
        assertThrows(IllegalArgumentException.class, () -> ShelfOrder.validate(List.of("a", "b"), List.of("a", "c")));
    }

    @Test
    public void bookSearchRanksTitleMatchesAndToleratesOneTypo() {
        // One swap of adjacent letters (livro/lirvo) or one extra letter (casa/cassa) still counts
        // as near. One changed letter in a three-letter word, or a scrambled word, does not.
        assertTrue(BookSearch.near("livro", "lirvo"));
        assertTrue(BookSearch.near("casa", "cassa"));
        assertFalse(BookSearch.near("sol", "sal"));
        assertFalse(BookSearch.near("livro", "lvoir"));
        // The scores run down from 200 for the whole title to 150 for a title prefix and 125 for
        // one title word. A misspelled title word plus the author gives 84. A match on the author
        // alone, or a term that matches nothing, gives 0.
        assertEquals(200, BookSearch.relevance("Dom Casmurro", "Machado de Assis", "dom casmurro"));
        assertEquals(150, BookSearch.relevance("Dom Casmurro", "", "Dom Cas"));
        assertEquals(125, BookSearch.relevance("O Primo Basílio", "", "primo"));
        assertEquals(84, BookSearch.relevance("Memórias Póstumas", "Machado de Assis", "memorais machado"));
        assertEquals(0, BookSearch.relevance("Dom Casmurro", "Machado de Assis", "machado"));
        assertEquals(0, BookSearch.relevance("Dom Casmurro", "", "casmurro helena"));
        // The terms are lower-cased, and the connective "e" is dropped.
        assertEquals(List.of("morte", "vida", "severina"), Arrays.asList(BookSearch.terms("Morte e Vida Severina")));
    }

    @Test
    public void categoriesClassifyByPriorityTermsGroupsAndExclusions() {
        BookCategories categories = new BookCategories(new BookCategories.Rule[]{
                new BookCategories.Rule("Ficção", 2, new String[]{"fiction"}, new String[0][], new String[0]),
                new BookCategories.Rule("Ficção científica", 30, new String[]{"science fiction"}, new String[0][], new String[0]),
                new BookCategories.Rule("História", 36, new String[]{"history"}, new String[0][], new String[]{"historical fiction"}),
                new BookCategories.Rule("Literatura brasileira", 25, new String[0],
                        new String[][]{{"fiction", "romance"}, {"brazilian", "brasil"}}, new String[0]),
        });
        // The two rules both match, and the one with priority 30 wins over the one with priority
        // 2.
        assertEquals("Ficção científica", categories.classify(new String[]{"Fiction", "Science Fiction"}));
        // "historical fiction" excludes História even though "history" is present, so the result
        // falls back to Ficção.
        assertEquals("Ficção", categories.classify(new String[]{"Fiction / Historical Fiction, history"}));
        // The group rule needs one term from each of its two groups: "Romance" covers the first
        // and "Brasil" the second.
        assertEquals("Literatura brasileira", categories.classify(new String[]{"Romance", "Brasil"}));
        assertEquals("História", categories.classify(new String[]{"HISTÓRIA"}));
        assertEquals("", categories.classify(new String[]{"artesanato"}));
        // Values are trimmed, and "Não identificado" is treated as no category.
        assertEquals("", BookCategories.clean("  Não identificado "));
        assertEquals("Poesia", BookCategories.clean(" Poesia "));
        assertTrue(BookCategories.broad("Literatura"));
        // Accents, punctuation and case are removed, so "Ficção, Científica!" becomes "ficcao
        // cientifica".
        assertEquals("ficcao cientifica", BookCategories.plain("Ficção, Científica!"));
    }

    @Test
    public void catalogQueryNormalizesIsbnsVariantsAndAuthors() {
        assertEquals("8535902775", CatalogQuery.isbn("isbn: 85-359-0277-5"));
        // An ISBN-10 is converted to its ISBN-13 key, a valid 13-digit ISBN is kept, and a wrong
        // check digit (…7-9 instead of …7-8) gives "".
        assertEquals("9780306406157", CatalogQuery.isbnKey("0-306-40615-2"));
        assertEquals("9788535902778", CatalogQuery.isbnKey("978-85-359-0277-8"));
        assertEquals("", CatalogQuery.isbnKey("978-85-359-0277-9"));
        // Expected variants, in order: the full title; its plain form without the author's word;
        // the part before the colon; and that part in plain form.
        assertEquals(List.of("Dom Casmurro: Edição Comentada Machado", "dom casmurro edicao comentada", "Dom Casmurro", "dom casmurro"),
                CatalogQuery.variants("Dom Casmurro: Edição Comentada Machado", "Machado de Assis"));
        // Author matching ignores accents and accepts a partial name, but an empty query never
        // matches.
        assertTrue(CatalogQuery.author("Gabriel García Márquez", "garcia marq"));
        assertFalse(CatalogQuery.author("Gabriel García Márquez", "borges"));
        assertFalse(CatalogQuery.author("Gabriel García Márquez", ""));
    }

    @Test
    public void coverTextFindsIsbnsBuildsQueriesAndScores() {
        assertTrue(CoverText.validIsbn("978-0-306-40615-7"));
        assertTrue(CoverText.validIsbn("080442957x"));
        // A lower-case "x" is accepted as the ISBN-10 check digit, and 9770306406157 is rejected.
        assertFalse(CoverText.validIsbn("9770306406157"));
        // Only the valid ISBN is picked from the text; the 14-digit run and the 13 digits with a
        // bad checksum are ignored.
        assertEquals("9788535902778", CoverText.isbn("ISBN 978-85-359-0277-8 · 12345678901234"));
        assertEquals("", CoverText.isbn("1234567890123"));
        ArrayList<CoverText.Piece> pieces = new ArrayList<>();
        pieces.add(new CoverText.Piece("MACHADO DE ASSIS", 1100, 40, 1));
        pieces.add(new CoverText.Piece("Dom", 200, 120, 1));
        pieces.add(new CoverText.Piece("Casmurro", 330, 120, 1));
        pieces.add(new CoverText.Piece("Editora Record", 1400, 30, 1));
        pieces.add(new CoverText.Piece("Mais de 1 milhão de cópias — best seller", 1500, 30, 1));
        // The ISBN comes first, then "Dom Casmurro", joined from the two pieces that share the
        // value 120. There are at most four queries, and the publisher and sales lines are kept
        // out.
        ArrayList<String> queries = CoverText.queries(pieces, "ISBN 978-85-359-0277-8");
        assertEquals("9788535902778", queries.get(0));
        assertEquals("Dom Casmurro", queries.get(1));
        assertTrue(queries.size() <= 4);
        assertFalse(queries.toString().toLowerCase().contains("record"));
        assertFalse(queries.toString().contains("best seller"));
        // An ISBN match alone scores 110; title plus a misspelled author scores 90; the title
        // alone scores 60; half of a long title scores 0.
        assertEquals(110, CoverText.score("Outro", "", "9788535902778", "isbn 9788535902778"));
        assertEquals(90, CoverText.score("Dom Casmurro", "Machado de Assis", "", "DOM CASMURRO machado de asis"));
        assertEquals(0, CoverText.score("Memórias Póstumas de Brás Cubas", "", "", "memorias cubas"));
        assertEquals(60, CoverText.score("Iracema", "José de Alencar", "", "iracema"));
    }

    static BookCatalog.Info info(String title, String author, String category) {
        BookCatalog.Info info = new BookCatalog.Info();
        info.title = title;
        info.author = author;
        info.category = category;
        return info;
    }

    @Test
    public void catalogQueriesAndIdentifiedCategory() {
        // Articles and prepositions are dropped, accents are removed and the last word gets a
        // trailing "*". An ISBN becomes its digits, and a query of only such small words gives "".
        assertEquals("senhor aneis*", BookCatalog.openQuery("O Senhor dos Anéis"));
        assertEquals("9788535902778", BookCatalog.openQuery("978-85-359-0277-8"));
        assertEquals("", BookCatalog.openQuery("o da"));
        ArrayList<BookCatalog.Info> found = new ArrayList<>(List.of(
                info("Dom Casmurro", "Machado de Assis", "Literatura"),
                info("Dom Casmurro", "Machado de Assis", "Literatura brasileira"),
                info("Dom Casmurro e os Discos Voadores", "Lúcio Manfredi", "Humor")));
        // Of two same-title records by the same author, the more specific "Literatura brasileira"
        // beats "Literatura". An author that matches none of them gives "".
        assertEquals("Literatura brasileira", BookCatalog.identifiedCategory(found, "dom casmurro", ""));
        assertEquals("", BookCatalog.identifiedCategory(found, "Dom Casmurro", "Outro Autor"));
        found.add(info("Dom Casmurro", "Outra Pessoa", "Teatro"));
        // Once a second author shares the title, only a given author can pick the category.
        assertEquals("", BookCatalog.identifiedCategory(found, "Dom Casmurro", ""));
        assertEquals("Literatura brasileira", BookCatalog.identifiedCategory(found, "Dom Casmurro", "Machado de Assis"));
    }

    static int[] barcodePixels(String code, int width, int height) {
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.oned.EAN13Writer()
                .encode(code, com.google.zxing.BarcodeFormat.EAN_13, width, height);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return pixels;
    }

    @Test
    public void isbnBarcodeReadsUprightAndTurnedCodesOnly() {
        assertEquals("9788535932096", IsbnBarcode.read(600, 200, barcodePixels("9788535932096", 600, 200)));
        int[] upright = barcodePixels("9788535932096", 600, 200), turned = new int[upright.length];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 600; x++) turned[x * 200 + y] = upright[y * 600 + x];
        assertEquals("9788535932096", IsbnBarcode.read(200, 600, turned));
        // A valid EAN-13 that is not an ISBN reads as "", and so does an array far smaller than
        // 600×200.
        assertEquals("", IsbnBarcode.read(600, 200, barcodePixels("7891000315507", 600, 200)));
        assertEquals("", IsbnBarcode.read(600, 200, new int[10]));
    }
}
