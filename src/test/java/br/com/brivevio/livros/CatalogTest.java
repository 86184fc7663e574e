/*
 * Runs the book editor's lookups under Robolectric against the bundled catalog, where every remote
 * catalog fails. The tests cover title suggestions that fill the form and fetch a cover, searches
 * by author, ISBN and web, category detection, and suggested covers in the editor and for a saved
 * book. One test calls BookCatalog directly to show that a search answered only by the bundled
 * hints is not cached.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Catalog lookups from the book editor against the bundled catalog; the remote catalogs are
 * unreachable here and must fail cleanly.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @After
    public void finish() {
        Ui.finishAll();
    }

    /**
     * The editor is opened from the main screen's "＋" button.
     */
    static Ui editor() {
        Ui ui = Ui.start();
        ui.click("＋");
        return ui;
    }

    @Test
    public void titleSuggestionsFillTheFormAndFetchTheCover() {
        Ui ui = editor();
        // A fragment with no letters gets the minimum-length hint instead of a search.
        ui.type("Nome do livro", "978-85");
        ui.later(500);
        assertTrue(ui.shows("Digite pelo menos 2 letras para ver sugestões."));
        ui.type("Nome do livro", "Dom Casmurro");
        assertTrue(ui.shows("Buscando sugestões…"));
        // Advancing the clock lets the delayed lookup start before waiting for its result.
        ui.later(450);
        ui.untilShown("Usar este livro");
        assertTrue(ui.shows("Machado de Assis · Penguin-Companhia"));
        ui.click("Usar este livro");
        assertEquals("Machado de Assis", ui.field("Quem escreveu?").getText().toString());
        assertEquals("Literatura brasileira", ui.field("Escolha ou escreva uma categoria").getText().toString());
        ui.untilShown("Dados e capa preenchidos. Tudo continua editável antes de salvar.");
        ui.click("Salvar livro");
        LibraryDb.Book saved = ui.db().books(0).get(0);
        assertEquals("Dom Casmurro", saved.title);
        // A non-empty cover shows that accepting the suggestion also fetched and stored an image.
        assertFalse(saved.cover.isEmpty());

        ui.back();
        ui.click("＋");
        ui.type("Nome do livro", "Xyzzy Qwerty");
        ui.click("Buscar livro pelo nome ou ISBN");
        // A title that no catalog knows, with the remote ones failing, ends on the fallback
        // message instead of hanging.
        ui.untilShown("As sugestões não estão disponíveis agora. Continue preenchendo à mão ou tente novamente.");
    }

    /** Only the bundled hints answer while the remote catalogs fail, so a repeat tries them again. */
    @Test
    public void aSearchThatNoLookupAnsweredIsNotCached() {
        Ui ui = Ui.start();
        BookCatalog catalog = new BookCatalog(ui.activity);
        // The same query runs twice on one catalog; if the first result had been cached, the
        // second run would get a single callback and the wait below would not end.
        for (int run = 0; run < 2; run++) {
            List<String> answers = new ArrayList<>();
            catalog.suggest("Dom", new BookCatalog.Callback<ArrayList<BookCatalog.Info>>() {
                @Override public void success(ArrayList<BookCatalog.Info> found) { answers.add(found.get(0).title); }
                @Override public void failure() { answers.add("failure"); }
            });
            // The hint at once, then the ranking after the lookups; a cached answer comes alone.
            ui.until(() -> answers.size() >= 2);
            assertEquals(List.of("Dom Casmurro", "Dom Casmurro"), answers.subList(0, 2));
        }
        // Closed only after both runs, so the second run uses the same instance.
        catalog.close();
    }

    @Test
    public void otherSearchesByAuthorIsbnAndWeb() {
        Ui ui = editor();
        ui.click("Outras formas de buscar");
        ui.item("Buscar livros de um autor");
        ui.type("Nome do autor", "Graciliano");
        ui.click("Buscar");
        ui.untilShown("São Bernardo");
        assertTrue(ui.shows("Vidas Secas"));

        ui.click("Outras formas de buscar");
        ui.item("Digitar ISBN do código de barras");
        // Checks the ISBN-13 digit: the first twelve digits, weighted 1,3,1,3…, sum to 144, so the
        // check digit must be 10 − 4 = 6, not 0.
        ui.type("ISBN de 10 ou 13 caracteres", "978-85-359-3209-0");
        ui.click("Buscar");
        assertEquals("Confira todos os dígitos do ISBN.", ui.field("ISBN de 10 ou 13 caracteres").getError());
        ui.type("ISBN de 10 ou 13 caracteres", "978-85-359-3209-6");
        ui.click("Buscar");
        ui.untilShown("Grande Sertão: Veredas");

        ui.type("Nome do livro", "Grande Sertão");
        ui.click("Outras formas de buscar");
        ui.item("Pesquisar título/autor na web");
        // The web search opens a browser view whose URL carries the typed title, with the space
        // percent-encoded.
        Intent web = ui.nextStarted(Intent.ACTION_VIEW);
        assertTrue(web.getDataString().contains("Grande%20Sert"));
    }

    @Test
    public void identifyCategoryFromTheCatalog() {
        Ui ui = editor();
        ui.type("Nome do livro", "Torto Arado");
        ui.type("Quem escreveu?", "Itamar Vieira Junior");
        ui.click("Identificar categoria");
        ui.untilShown("Categoria identificada: Literatura brasileira. Você pode corrigir se precisar.");
        assertEquals("Literatura brasileira", ui.field("Escolha ou escreva uma categoria").getText().toString());
        ui.type("Nome do livro", "Um Livro Que Não Existe");
        // With the author cleared and an unknown title, detection must fail and leave the category
        // to the user.
        ui.type("Quem escreveu?", "");
        ui.click("Identificar categoria");
        ui.untilShown("Não foi possível identificar agora. Escolha uma categoria ou escreva a sua.");
    }

    @Test
    public void suggestedCoversForABookAndInTheEditor() {
        Ui ui = editor();
        ui.click("Capas sugeridas");
        // Without a title, the cover search stops with an error on the title field.
        assertEquals("Digite o título para buscar capas.", ui.field("Nome do livro").getError());
        ui.type("Nome do livro", "Vidas Secas");
        ui.click("Capas sugeridas");
        ui.untilShown("Usar esta capa");
        ui.click("Usar esta capa");
        ui.until(() -> !ui.shows("Usar esta capa"));
        ImageView preview = (ImageView) ui.views().stream()
                .filter(v -> "Prévia da capa escolhida".contentEquals(String.valueOf(v.getContentDescription()))).findFirst().get();
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
        ui.click("Salvar livro");
        LibraryDb.Book saved = ui.db().books(0).get(0);
        assertFalse(saved.cover.isEmpty());

        ui.click("Trocar capa");
        ui.item("Buscar capas sugeridas");
        ui.untilShown("Usar esta capa");
        ui.click("Usar esta capa");
        // saved still holds the cover name from before, so the wait ends once the stored name
        // changes.
        ui.until(() -> !saved.cover.equals(ui.db().book(saved.id).cover));
        assertEquals("Capa salva no celular.", ui.toast());
    }
}
