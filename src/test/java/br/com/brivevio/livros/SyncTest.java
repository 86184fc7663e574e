/*
 * Connects the app to an account through the browser sign-in and checks sync against the server. A
 * second Phone for the same account reads and writes books over the HTTP API. The server starts
 * once per class in backend(), and account() gives each test a fresh account so tests sharing it
 * never see each other's books. connect() must run before sync is checked. The first test pushes,
 * pulls, propagates deletions both ways and logs out, while the second resolves an edit conflict
 * each way.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** "Conectar com Google" through the sign-in stand-in, and library sync between two phones. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Closing the activities drops late sync answers that would otherwise land in the next test.
     */
    @After
    public void finish() {
        Ui.finishAll();
    }

    /**
     * One server for the whole class, started before any test connects.
     */
    @BeforeClass
    public static void backend() throws Exception {
        Phone.backend();
    }

    /**
     * nanoTime makes the address differ between calls, so each test starts with an empty account
     * on the shared server.
     */
    static String account() {
        return "leitor" + System.nanoTime() + "@gmail.example";
    }

    /** Connects this phone with Google: the browser opens the login page, then the app resumes. */
    static void connect(Ui ui, String account) throws Exception {
        ui.clickDescribed("Entrar ou criar meu perfil");
        ui.click("Conectar com Google");
        // Waits for the browser intent; other started activities are skipped.
        Intent browser = ui.nextStarted(Intent.ACTION_VIEW);
        // Approves the login URL the browser was given, for this account, as the user would on the
        // web page.
        Phone.approve(browser.getDataString(), account);
        // Pausing and resuming mirrors the app returning to the foreground after the browser,
        // which is when the screen below is awaited.
        ui.controller.pause().resume();
        ui.untilShown("Sua estante está sincronizada.");
    }

    /**
     * Linear search of the other phone's full book list; null when the id is absent. Deleted books
     * still appear here, flagged "deleted", as the first test relies on.
     */
    static JSONObject remote(Phone other, String id) throws Exception {
        JSONArray books = other.call("GET", "/api/books", null).getJSONArray("books");
        for (int i = 0; i < books.length(); i++) if (books.getJSONObject(i).getString("id").equals(id)) return books.getJSONObject(i);
        return null;
    }

    static void syncNow(Ui ui) {
        // Opens the profile only when the account entry is not already on screen.
        if (ui.find("Conta e privacidade") == null) ui.clickDescribed("Meu perfil");
        ui.click("Conta e privacidade");
        ui.item("Sincronizar biblioteca agora");
    }

    /** The other phone saves its edit of the book, from the revision it last saw. */
    static void editElsewhere(Phone other, String id, String title) throws Exception {
        JSONObject book = remote(other, id);
        int revision = book.getInt("cloudRevision");
        book.put("title", title).put("updatedAt", java.time.Instant.now().toString()).put("cover", "");
        other.call("PUT", "/api/books/" + id, new JSONObject().put("baseRevision", revision).put("book", book));
    }

    @Test
    public void connectWithGoogleSyncsBothWaysAndLogoutKeepsTheBooks() throws Exception {
        Ui ui = Ui.start();
        LibraryDb.Book mine = ui.addBook("Vidas Secas", "Graciliano Ramos", 176);
        LibraryDb.Book gone = ui.addBook("São Bernardo", "Graciliano Ramos", 0);
        LibraryDb db = ui.db();
        // Gives the book a cover and a note, so the first push must carry both.
        ui.coverAndNote(mine, "Baleia sonha com preás.");

        String account = account();
        connect(ui, account);
        assertTrue(ui.shows("Conectado com Google"));
        Phone other = Phone.google(account);
        JSONObject pushed = remote(other, mine.id);
        assertEquals("Baleia sonha com preás.", pushed.getJSONArray("notes").getJSONObject(0).getString("text"));
        // The pushed cover is stored by the server and referred to by a path under /api/covers/,
        // not sent inline.
        assertTrue(pushed.getString("cover").startsWith("/api/covers/"));

        // A copy of the pushed book with a new id, title and note, and its cover as an inline JPEG
        // data URI. baseRevision 0 creates it.
        JSONObject added = new JSONObject(pushed.toString()).put("id", "outro-livro").put("title", "Angústia")
                .put("notes", new JSONArray().put(new JSONObject().put("id", "n-outro").put("text", "Luís da Silva.")
                        .put("label", "").put("page", JSONObject.NULL).put("createdAt", "2026-01-01T00:00:00Z").put("updatedAt", "2026-01-01T00:00:00Z")))
                .put("cover", LocalLibraryTest.jpegData());
        other.call("PUT", "/api/books/outro-livro", new JSONObject().put("baseRevision", 0).put("book", added));
        editElsewhere(other, mine.id, "Vidas Secas (edição de bolso)");
        JSONObject doomed = remote(other, gone.id);
        // Deletion also needs the current revision, read just before.
        other.call("DELETE", "/api/books/" + gone.id, new JSONObject().put("baseRevision", doomed.getInt("cloudRevision")));

        // One sync pulls all three remote changes: the new book with its note and cover file, the
        // retitled book and the deletion.
        syncNow(ui);
        ui.untilShown("Sua estante está sincronizada.");
        LibraryDb.Book pulled = db.book("outro-livro");
        assertEquals("Angústia", pulled.title);
        assertEquals("Luís da Silva.", db.notes("outro-livro").get(0).text);
        assertTrue(new File(new File(ui.activity.getFilesDir(), "covers"), pulled.cover).isFile());
        assertEquals("Vidas Secas (edição de bolso)", db.book(mine.id).title);
        assertNull(db.book(gone.id));

        // Local edit and local delete, both pushed by the next sync.
        LibraryDb.Book local = db.book(mine.id);
        local.page = 50;
        db.save(local);
        db.delete("outro-livro");
        syncNow(ui);
        ui.untilShown("Sua estante está sincronizada.");
        assertEquals(50, remote(other, mine.id).getInt("page"));
        // A deletion reaches the server as a book flagged "deleted", not as one missing from the
        // list.
        assertTrue(remote(other, "outro-livro").getBoolean("deleted"));

        ui.click("Conta e privacidade");
        ui.item("Sair da conta");
        ui.click("Sair");
        ui.until(() -> !ui.shows("Conectado com Google") && ui.find("Conectar com Google") != null);
        // Two books were added, São Bernardo was deleted remotely and Angústia was pulled and then
        // deleted locally, so one book remains after logout.
        assertEquals(1, db.books(0).size());
    }

    @Test
    public void conflictsAreResolvedKeepingThisPhoneOrTheOnlineVersion() throws Exception {
        Ui ui = Ui.start();
        LibraryDb.Book book = ui.addBook("Menino de Engenho", "José Lins do Rego", 0);
        String account = account();
        connect(ui, account);
        Phone other = Phone.google(account);
        LibraryDb db = ui.db();

        // Both sides edit from the same revision, which makes the next sync report a conflict.
        editElsewhere(other, book.id, "Menino de Engenho (online)");
        LibraryDb.Book local = db.book(book.id);
        local.title = "Menino de Engenho (celular)";
        db.save(local);
        syncNow(ui);
        ui.untilShown("Duas versões de uma leitura");
        // Keeping the phone's copy pushes its title over the online one.
        ui.click("Manter deste celular");
        ui.untilShown("Versão escolhida e estante sincronizada.");
        assertEquals("Menino de Engenho (celular)", remote(other, book.id).getString("title"));

        editElsewhere(other, book.id, "Menino de Engenho (online de novo)");
        local = db.book(book.id);
        local.title = "Menino de Engenho (celular de novo)";
        db.save(local);
        syncNow(ui);
        ui.untilShown("Duas versões de uma leitura");
        ui.click("Usar versão online");
        ui.untilShown("Versão escolhida e estante sincronizada.");
        assertEquals("Menino de Engenho (online de novo)", db.book(book.id).title);
        // After taking the online version the book has nothing left to push.
        assertFalse(db.book(book.id).dirty);
    }
}
