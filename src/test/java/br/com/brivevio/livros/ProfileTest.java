/*
 * Runs the online-profile flows of the app against the backend that Phone.backend() starts once
 * for the class. Other readers are Phone instances that call the API directly, to claim a handle
 * or publish shelves. The helpers create a profile, read the user JSON the app keeps in the
 * "vlo-online" preferences, build shelves in the local LibraryDb and share a shelf to capture its
 * link. The tests cover profile creation and editing, shelf publishing and republishing, opening
 * profiles by handle, link or deep link, and Google connection, logout and profile deletion.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

/** The online profile, shared shelves and public pages, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @After
    public void finish() {
        Ui.finishAll();
    }

    @BeforeClass
    public static void backend() throws Exception {
        // The server must be listening before any test here opens the app or builds a Phone.
        Phone.backend();
    }

    /** "Criar meu perfil" from the header, leaving the profile editor. */
    static void createProfile(Ui ui, String name) {
        // Leaves the profile editor open, so the callers that need the main screen press
        // "Cancelar" afterwards.
        ui.clickDescribed("Entrar ou criar meu perfil");
        ui.click("Criar meu perfil");
        ui.type("Como você quer aparecer?", name);
        ui.click("Criar meu perfil");
        ui.untilShown("Editar meu perfil.");
    }

    static JSONObject user(Ui ui) throws Exception {
        // The app's stored copy of the server user. "{}" is used when nothing is stored yet.
        return new JSONObject(ui.activity.getSharedPreferences("vlo-online", 0).getString("user", "{}"));
    }

    /**
     * The HashSet drops repeated books. The id is read after saveShelf, so callers get the id
     * under which the shelf was saved.
     */
    static String shelfWith(Ui ui, String name, LibraryDb.Book... books) {
        LibraryDb.Shelf shelf = new LibraryDb.Shelf();
        shelf.name = name;
        HashSet<String> ids = new HashSet<>();
        for (LibraryDb.Book book : books) ids.add(book.id);
        ui.db().saveShelf(shelf, ids);
        return shelf.id;
    }

    /** Shares the shelf from "Minhas estantes" and returns the link the share intent carries. */
    static String share(Ui ui, String name) {
        ui.back();
        ui.click("Minhas estantes · organizar e compartilhar");
        int index = 0;
        // index counts every non-library shelf with a different name. With only the library and
        // the target, as in these tests, it stays 0 and the click gets 1.
        for (LibraryDb.Shelf shelf : ui.db().shelves()) if (!shelf.library() && !shelf.name.equals(name)) index++;
        ui.click("Compartilhar esta estante", index + 1);
        assertTrue(ui.shows("Compartilhar “" + name + "”?"));
        ui.click("Tornar pública e compartilhar");
        Intent share = ui.nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        return text.substring(text.indexOf("https://"));
    }

    @Test
    public void createProfileShowsItInTheHeaderAndAccount() throws Exception {
        Ui ui = Ui.start();
        ui.addBook("Vidas Secas", "Graciliano Ramos", 0);
        ui.clickDescribed("Entrar ou criar meu perfil");
        ui.click("Criar meu perfil");
        // The first press has an empty name, so the field error must show before anything is sent.
        ui.click("Criar meu perfil");
        assertEquals("Informe seu nome de exibição.", ui.field("Como você quer aparecer?").getError());
        ui.type("Como você quer aparecer?", "Ana Leitora");
        ui.click("Criar meu perfil");
        ui.untilShown("Editar meu perfil.");
        // With no handle chosen, the saved profile is expected to get a generated one that starts
        // with "leitor-".
        assertTrue(user(ui).getString("handle").startsWith("leitor-"));
        ui.click("Cancelar");
        assertTrue(ui.shows("Ana Leitora"));
        assertTrue(ui.shows("Minhas grades e Top 3"));
        // The single added book is expected to appear in the header's Top 3 in first place.
        assertTrue(ui.shows("1º lugar"));
        ui.back();
        ui.clickDescribed("Meu perfil · Ana Leitora · Perfil neste celular");
        assertTrue(ui.shows("Editar perfil"));
    }

    @Test
    public void editProfileHandleBioAndPhoto() throws Exception {
        Phone other = new Phone("Outra");
        // The base-36 nanoTime suffix gives a handle that earlier runs against the same server
        // have not taken. The other phone then claims it through the API.
        String taken = "tomado-" + Long.toString(System.nanoTime(), 36);
        other.call("PUT", "/api/profile", new JSONObject().put("name", "Outra").put("handle", taken).put("bio", ""));
        Ui ui = Ui.start();
        createProfile(ui, "Bia");
        // "A" breaks the 3-to-40-character rule, so the error comes from the field. The taken
        // handle below passes that check and is refused by the server in a dialog.
        ui.type("Seu usuário", "A");
        ui.click("Salvar alterações");
        assertEquals("Use de 3 a 40 letras, números, traços ou sublinhados.", ui.field("Seu usuário").getError());
        ui.type("Seu usuário", taken);
        ui.click("Salvar alterações");
        ui.untilShown("Este @usuário já está em uso. Escolha outro.");
        ui.click("Entendi");
        String mine = "bia-" + Long.toString(System.nanoTime(), 36);
        String longName = "Beatriz Aparecida Nascimento de Albuquerque Vasconcellos e Silva Sampaio";
        ui.type("Como você quer aparecer?", longName);
        ui.type("Seu usuário", mine);
        ui.type("Um pouco sobre você e suas leituras", "Leio clássicos.");
        ui.click("Escolher foto de perfil");
        ui.answer(Activity.RESULT_OK, new Intent().setData(LocalLibraryTest.rotatedPhoto(ui)));
        assertTrue(ui.shows("Remover foto"));
        ui.click("Salvar alterações");
        ui.untilShown("Perfil salvo.");
        JSONObject saved = user(ui);
        assertEquals(mine, saved.getString("handle"));
        assertEquals(longName, saved.getString("name"));
        assertEquals("Leio clássicos.", saved.getString("bio"));
        assertTrue(saved.getString("avatar").startsWith("/api/avatars/"));
        // After the first save the handle is locked, which is why the handle field is disabled on
        // the next edit.
        assertTrue(saved.getBoolean("handleLocked"));

        ui.click("Editar perfil");
        assertFalse(ui.field("Seu usuário").isEnabled());
        ui.click("Remover foto");
        ui.click("Salvar alterações");
        ui.untilShown("Perfil salvo.");
        // Removing the photo and saving stores an empty avatar rather than leaving the old path.
        assertEquals("", user(ui).getString("avatar"));
    }

    @Test
    public void shareAShelfRepublishItsEditsMakeItPrivateAndRemoveIt() throws Exception {
        Ui ui = Ui.start();
        LibraryDb.Book first = ui.addBook("Sagarana", "Guimarães Rosa", 0);
        LibraryDb.Book second = ui.addBook("Primeiras Estórias", "Guimarães Rosa", 0);
        createProfile(ui, "Caio");
        ui.click("Cancelar");
        String id = shelfWith(ui, "Rosa", first);
        String link = share(ui, "Rosa");
        String handle = user(ui).getString("handle");
        // The shared link is built from the profile handle and the local shelf id.
        assertEquals("https://shelf.example/estante/" + handle + "/" + id, link);
        assertTrue(ui.db().shelf(id).isPublic());

        ui.back();
        ui.click("Primeiras Estórias");
        ui.click("Organizar em estantes");
        // Adds the second book to the shelf that is already public, which makes its published copy
        // out of date.
        ui.item("Rosa · Pública");
        ui.click("Salvar");
        ui.back();
        ui.click("Minhas estantes · organizar e compartilhar");
        // No new share is done. After later(2_200) the notice is expected, the shelf's dirty flag
        // must be cleared, and the public page must count both books.
        ui.later(2_200);
        ui.until(() -> ui.shows("Perfil atualizado"));
        assertFalse(ui.db().shelf(id).dirty);
        JSONObject page = Phone.call("GET", "/api/public/" + handle + "/" + id, null, "");
        assertEquals(2, page.getInt("totalBooks"));

        ui.click("Tornar privada");
        // The first press opens the confirmation and the second confirms it.
        ui.click("Tornar privada");
        ui.untilShown("Estante privada. O link foi desativado.");
        assertFalse(ui.db().shelf(id).isPublic());
        assertEquals(0, Phone.call("GET", "/api/public/" + handle, null, "").getJSONArray("shelves").length());
        // Sharing again must give the same link as before and list the shelf publicly once more.
        assertEquals(link, share(ui, "Rosa"));
        assertEquals(1, Phone.call("GET", "/api/public/" + handle, null, "").getJSONArray("shelves").length());

        ui.click("Ver e organizar livros", 1);
        ui.click("Remover esta estante");
        ui.click("Remover estante");
        ui.untilShown("Minhas estantes.");
        assertNull(ui.db().shelf(id));
    }

    @Test
    public void openProfilesAndShelvesByHandleLinkAndDeepLink() throws Exception {
        Phone owner = new Phone("Dora");
        String handle = owner.handle();
        JSONArray books = new JSONArray();
        for (int i = 1; i <= 12; i++)
            books.put(new JSONObject().put("id", "b" + i).put("title", "Livro " + i).put("author", "Autora").put("status", "finished")
                    .put("rating", i == 1 ? 4.5 : 0).put("review", i == 1 ? "Uma resenha longa sobre o primeiro livro." : "")
                    .put("reviewPublic", true).put("cover", i == 1 ? LocalLibraryTest.jpegData() : ""));
        books.put(new JSONObject().put("id", "secret").put("title", "Privado").put("author", "X").put("status", "reading")
                .put("rating", 2).put("review", "não mostrar").put("reviewPublic", false).put("cover", ""));
        // The owner publishes 13 books directly. Twelve books are public, the first with a rating,
        // a long review and a cover. A thirteenth, "Privado", has a review marked private.
        // baseRevision 0 is sent because the shelf is new.
        owner.call("PUT", "/api/shelves/estante-dora", new JSONObject().put("name", "Favoritos").put("description", "Os que eu releio.")
                .put("visibility", "public").put("baseRevision", 0).put("operationKey", "k1").put("books", books));

        Ui ui = Ui.start();
        ui.clickDescribed("Entrar ou criar meu perfil");
        ui.click("Abrir perfil ou estante por link");
        ui.type("@usuário ou link do perfil", "isto não é um link");
        ui.click("Abrir");
        // Free text that is neither an @handle nor a link must be refused in the field.
        assertEquals("Use um link do VLO Livros ou o @ do perfil.", ui.field("@usuário ou link do perfil").getError());
        ui.type("@usuário ou link do perfil", "@" + handle);
        ui.click("Abrir");
        ui.untilShown("Favoritos");
        assertTrue(ui.shows("TOP 3 DESTA ESTANTE"));
        assertTrue(ui.shows("Dora"));

        ui.back();
        ui.clickDescribed("Entrar ou criar meu perfil");
        ui.click("Abrir perfil ou estante por link");
        ui.type("@usuário ou link do perfil", "https://shelf.example/estante/" + handle + "/estante-dora");
        ui.click("Abrir");
        ui.untilShown("Ver mais livros");
        // The shelf page is expected to show Livro 1 to 10 at first. "Ver mais livros" brings in
        // the rest, including "Privado", without its private review.
        assertTrue(ui.shows("Livro 10"));
        assertFalse(ui.shows("Livro 11"));
        assertTrue(ui.shows("Uma resenha longa sobre o primeiro livro."));
        ui.click("Ler resenha completa");
        assertTrue(ui.shows("Resenha"));
        ui.click("Fechar");
        ui.click("Ver mais livros");
        ui.untilShown("Privado");
        assertTrue(ui.shows("Livro 12"));
        assertFalse(ui.shows("não mostrar"));

        Ui linked = Ui.start(new Intent(Intent.ACTION_VIEW, Uri.parse("vlolivros://estante/" + handle + "/estante-dora")));
        linked.until(() -> linked.shows("Os que eu releio."));
        assertTrue(linked.shows("ESTANTE PÚBLICA"));
    }

    @Test
    public void shareProfileConnectGoogleAndDeleteTheOnlineProfileKeepingBooks() throws Exception {
        Ui ui = Ui.start();
        ui.addBook("Capitães da Areia", "Jorge Amado", 0);
        createProfile(ui, "Eva");
        ui.click("Cancelar");
        ui.click("Compartilhar meu perfil");
        // With no public shelf yet, sharing the profile only shows a toast and leads to the shelf
        // list.
        assertEquals("Compartilhe pelo menos uma estante para receber visitas no seu perfil.", ui.toast());
        assertTrue(ui.shows("Minhas estantes."));
        // Every phone's library shelf has the id "library"; another reader has shared theirs.
        new Phone("Fábio").call("PUT", "/api/shelves/library", new JSONObject().put("name", "Minha biblioteca")
                .put("visibility", "public").put("baseRevision", 0).put("books", new JSONArray()));
        // The server now already holds a "library" shelf owned by Fábio when this phone shares its
        // own.
        ui.click("Compartilhar esta estante");
        ui.click("Tornar pública e compartilhar");
        ui.nextStarted(Intent.ACTION_CHOOSER);
        ui.back();
        ui.clickDescribed("Meu perfil · Eva");
        ui.click("Compartilhar meu perfil");
        Intent share = ui.nextStarted(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://shelf.example/estante/" + user(ui).getString("handle")));

        String handle = user(ui).getString("handle");
        String account = SyncTest.account();
        ui.click("Conectar com Google");
        // The login URL comes from the VIEW intent the app opened. It is approved for the account,
        // and pause/resume brings the app back as if returning from the browser.
        Phone.approve(ui.nextStarted(Intent.ACTION_VIEW).getDataString(), account);
        ui.controller.pause().resume();
        ui.untilShown("Sua estante está sincronizada.");
        assertTrue(ui.shows("Conectado com Google"));
        // Connecting keeps the handle and the shelf published before the connection.
        assertEquals(handle, user(ui).getString("handle"));
        assertEquals(1, Phone.call("GET", "/api/public/" + handle, null, "").getJSONArray("shelves").length());
        // The session ends on the server: refreshing the shelves fails until Google is connected again.
        Phone.call("POST", "/api/logout", null, ui.activity.getSharedPreferences("vlo-online", 0).getString("token", ""));
        String stale = "O link ainda mostra a última versão enviada. Sua sessão expirou. Entre novamente.";
        ui.click("Minhas estantes");
        ui.untilShown(stale);
        ui.back();
        // After reconnecting, the stale-session message must go away.
        SyncTest.connect(ui, account);
        ui.click("Minhas estantes");
        ui.until(() -> !ui.shows(stale));
        ui.back();
        ui.clickDescribed("Meu perfil · Eva");
        ui.click("Conta e privacidade");
        ui.item("Excluir meu perfil online");
        ui.click("Excluir perfil");
        ui.untilShown("Perfil excluído. Seus livros continuam neste celular.");
        assertTrue(ui.shows("Criar meu perfil"));
        // Deleting the online profile must keep the one local book.
        assertEquals(1, ui.db().books(0).size());
        try {
            Phone.call("GET", "/api/public/" + handle, null, "");
            throw new AssertionError("profile still public");
        } catch (IllegalStateException expected) {
            // A missing public profile surfaces as an IllegalStateException whose message starts
            // with the status.
            assertTrue(expected.getMessage().startsWith("404"));
        }
    }
}
