/*
 * Runs the friends and suggestions screens under Robolectric against a backend started once for
 * the class, with Phone objects acting as other readers. Helpers create this phone's profile, make
 * friendships directly through the API and save finished books straight into the database. The
 * tests cover sending, accepting, declining, cancelling and removing invitations; suggesting a
 * finished book, including a repeat and the empty list; and answering, paging and removing
 * received suggestions.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friends and reading suggestions, with other readers' phones on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    @After
    public void finish() {
        Ui.finishAll();
    }

    /**
     * The backend runs once for the whole class, and every test creates its own phones.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Phone.backend();
    }

    /**
     * The handle comes from the profile this phone created.
     */
    static String myHandle(Ui ui) throws Exception {
        return ProfileTest.user(ui).getString("handle");
    }

    /**
     * After the profile is created, the dialog that follows is dismissed with "Cancelar".
     */
    static Ui withProfile(String name) {
        Ui ui = Ui.start();
        ProfileTest.createProfile(ui, name);
        ui.click("Cancelar");
        return ui;
    }

    /**
     * The other phone sends a request and this phone accepts it through the API with its stored
     * token, so no screen is involved.
     */
    static void befriend(Ui ui, Phone other) throws Exception {
        other.call("POST", "/api/friends/request", new JSONObject().put("handle", myHandle(ui)));
        Phone.call("POST", "/api/friends/accept", new JSONObject().put("handle", other.handle()),
                ui.activity.getSharedPreferences("vlo-online", 0).getString("token", ""));
    }

    /**
     * Saved with the finished status and the next order value, so it can be suggested and sorts
     * after the existing books.
     */
    static LibraryDb.Book finishedBook(Ui ui, String title) {
        LibraryDb.Book book = new LibraryDb.Book();
        book.title = title;
        book.author = "Autor";
        book.status = "finished";
        book.order = ui.db().nextOrder();
        ui.db().save(book);
        return book;
    }

    @Test
    public void invitationsAreSentAcceptedDeclinedCancelledAndRemoved() throws Exception {
        Phone bruno = new Phone("Bruno"), carla = new Phone("Carla"), davi = new Phone("Davi");
        Ui ui = withProfile("Ana");
        // Two invitations are received before the list is opened, so the screen starts with two
        // incoming entries plus one sent entry.
        bruno.call("POST", "/api/friends/request", new JSONObject().put("handle", myHandle(ui)));
        carla.call("POST", "/api/friends/request", new JSONObject().put("handle", myHandle(ui)));

        ui.click("Abrir perfil ou estante por link");
        ui.type("@usuário ou link do perfil", davi.handle());
        ui.click("Abrir");
        ui.click("Enviar convite de amizade");
        ui.untilShown("Convite de amizade enviado.");
        // The sent invitation is checked on the recipient's side, where it appears under incoming.
        assertEquals(myHandle(ui), davi.call("GET", "/api/friends", null).getJSONArray("incoming").getJSONObject(0).getString("handle"));

        ui.click("Amigos e convites");
        ui.untilShown("Convites recebidos");
        ui.untilShown("Bruno");
        assertTrue(ui.shows("Carla"));
        assertTrue(ui.shows("Davi"));
        // Declining next removes the second sender, so the accept here applies to the first
        // incoming entry.
        ui.click("Aceitar amizade");
        ui.untilShown("Agora vocês são amigos.");
        ui.untilShown("Remover amizade");
        ui.click("Recusar convite");
        ui.untilShown("Convite recusado.");
        // The list is loaded again after each answer.
        ui.until(() -> !ui.shows("Carla") && ui.find("Cancelar convite") != null);
        ui.click("Cancelar convite");
        ui.click("Remover");
        ui.untilShown("Convite cancelado.");
        ui.until(() -> !ui.shows("Davi") && ui.find("Remover amizade") != null);
        ui.click("Remover amizade");
        ui.click("Remover");
        ui.untilShown("Amizade removida.");
        // After the removal the first sender has no friends left, which confirms it on that side
        // too.
        assertEquals(0, bruno.call("GET", "/api/friends", null).getJSONArray("friends").length());
    }

    @Test
    public void suggestAFinishedBookToAFriend() throws Exception {
        Ui ui = withProfile("Gil");
        ui.back();
        LibraryDb.Book book = finishedBook(ui, "Terra Sonâmbula");
        // The book was saved directly to the database, so the activity is recreated to show it.
        ui.recreate();
        ui.click("Terra Sonâmbula");
        ui.click("Sugerir a um amigo");
        // With no friends the suggestion is refused and the friends screen opens instead.
        ui.untilShown("Aceite uma amizade antes de sugerir um livro.");
        ui.untilShown("Convites recebidos");

        Phone helena = new Phone("Helena");
        befriend(ui, helena);
        ui.back();
        ui.click("Terra Sonâmbula");
        ui.click("Sugerir a um amigo");
        ui.untilShown("Sugerir para quem?");
        ui.item("Helena · @" + helena.handle());
        ui.click("Enviar sugestão");
        ui.untilShown("Sugestão enviada para Helena.");
        // The suggestion is checked in the friend's pending tab.
        JSONObject item = helena.call("GET", "/api/recommendations?tab=pending", null).getJSONArray("items").getJSONObject(0);
        assertEquals("Terra Sonâmbula", item.getJSONObject("book").getString("title"));

        ui.back();
        ui.click("Ver amigos");
        ui.untilShown("Sugerir um livro lido");
        ui.click("Sugerir um livro lido");
        ui.item("Terra Sonâmbula · Autor");
        ui.click("Enviar sugestão");
        // A second suggestion of the same book to the same friend is refused.
        ui.untilShown("Este livro já foi sugerido a esse amigo.");
        // With the book back to reading there are no finished books, so the picker gives way to a
        // toast.
        book.status = "reading";
        ui.db().save(book);
        ui.click("Sugerir um livro lido");
        assertEquals("Seus livros concluídos aparecerão aqui para sugerir.", ui.toast());
    }

    @Test
    public void suggestionsAreAnsweredListedByTabAndPaged() throws Exception {
        Ui ui = withProfile("Ivo");
        Phone julia = new Phone("Júlia");
        befriend(ui, julia);
        // Twelve suggestions are sent, and only the last one carries a cover.
        for (int i = 1; i <= 12; i++)
            julia.call("POST", "/api/recommendations", new JSONObject().put("handle", myHandle(ui)).put("book",
                    new JSONObject().put("id", "j" + i).put("title", "Sugestão " + i).put("author", "Autora")
                            .put("cover", i == 12 ? LocalLibraryTest.jpegData() : "")));
        ui.back();
        ui.click("Sugestões de leitura");
        ui.untilShown("Sugestão 12");
        // The first page shows the newest suggestion and ends before "Sugestão 2", which appears
        // only after loading more.
        assertFalse(ui.shows("Sugestão 2"));
        // The suggestion's cover, 60×90 as Júlia's phone sent it, replaces the placeholder.
        ui.until(() -> ui.views().stream().anyMatch(v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 60));
        ui.click("Carregar mais sugestões");
        ui.untilShown("Sugestão 1");
        ui.click("Aceitar sugestão");
        ui.untilShown("Guardada em Sugestões de leitura → Aceitas.");
        ui.untilShown("Remover da lista");
        assertTrue(ui.shows("Sugestão 12"));
        ui.click("Para responder");
        ui.untilShown("Recusar sugestão");
        ui.click("Recusar sugestão");
        ui.untilShown("Sugestão recusada.");
        ui.click("Aceitas");
        ui.untilShown("Remover da lista");
        ui.click("Remover da lista");
        ui.click("Remover");
        ui.untilShown("Sugestão removida.");
        ui.untilShown("As sugestões que você aceitar aparecerão aqui.");
        // The sender's sent tab must show both answers, one accepted and one declined.
        String sent = julia.call("GET", "/api/recommendations?tab=sent", null).getJSONArray("items").toString();
        assertTrue(sent.contains("\"title\":\"Sugestão 12\"") && sent.contains("\"status\":\"accepted\""));
        assertTrue(sent.contains("\"status\":\"declined\""));
    }
}
