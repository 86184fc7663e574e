/*
 * Runs the backup flows of the settings screen under Robolectric and answers each document-picker
 * request with a file in the cache directory. One test exports a book with a cover, a note and a
 * shelf, deletes them, and imports the file again. The other feeds a series of malformed files and
 * expects each refusal message, with nothing imported.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

/** "Exportar backup" and "Importar backup" from Ajustes, answered as the document picker would. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Finishes every activity the test started, so later tests begin from a fresh screen.
     */
    @After
    public void finish() {
        Ui.finishAll();
    }

    /**
     * Settings are reached through the profile entry first.
     */
    static void openSettings(Ui ui) {
        ui.clickDescribed("Entrar ou criar meu perfil");
        ui.click("Ajustes");
    }

    @Test
    public void exportThenImportRestoresBooksNotesCoversAndShelves() throws Exception {
        Ui ui = Ui.start();
        LibraryDb db = ui.db();
        LibraryDb.Book book = ui.addBook("Macunaíma", "Mário de Andrade", 200);
        ui.coverAndNote(book, "Ai, que preguiça!");
        // The shelf is saved straight into the database, so the export must include shelves that
        // were not made through the UI.
        LibraryDb.Shelf shelf = new LibraryDb.Shelf();
        shelf.name = "Modernismo";
        HashSet<String> members = new HashSet<>();
        members.add(book.id);
        db.saveShelf(shelf, members);

        openSettings(ui);
        ui.click("Exportar backup");
        File file = new File(ui.activity.getCacheDir(), "backup.json");
        // answer completes the pending picker request with the given result and returns the Intent
        // the app launched, which is checked to be a create-document request.
        Intent asked = ui.answer(android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        assertEquals("Cópia de segurança salva.", ui.toast());
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject saved = backup.getJSONArray("books").getJSONObject(0);
        assertEquals("Macunaíma", saved.getString("title"));
        // The exported cover is embedded as a base64 JPEG data URI, not as a file path.
        assertTrue(saved.getString("cover").startsWith("data:image/jpeg;base64,"));
        assertEquals("Ai, que preguiça!", saved.getJSONArray("notes").getJSONObject(0).getString("text"));

        // Book and shelf are deleted before importing, so everything checked afterwards comes from
        // the file.
        db.delete(book.id);
        db.removeShelf(shelf.id);
        assertTrue(db.books(0).isEmpty());
        ui.click("Importar backup");
        ui.answer(android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(ui.shows("Restaurar sua estante?"));
        ui.click("Restaurar");
        // Restored items come back private, which the shelf check below confirms through isPublic.
        assertEquals("Livros e estantes restaurados como privados.", ui.toast());
        LibraryDb.Book restored = db.book(book.id);
        assertEquals("Macunaíma", restored.title);
        // The cover is written back as a file under files/covers, with the restored book's cover
        // holding its name.
        assertTrue(new File(new File(ui.activity.getFilesDir(), "covers"), restored.cover).isFile());
        assertEquals(1, db.notes(book.id).size());
        LibraryDb.Shelf back = null;
        for (LibraryDb.Shelf s : db.shelves()) if ("Modernismo".equals(s.name)) back = s;
        assertTrue(back != null && !back.isPublic() && db.members(back.id).contains(book.id));
    }

    @Test
    public void importRefusesFilesThatAreNotBackups() throws Exception {
        Ui ui = Ui.start();
        openSettings(ui);
        // Each pair holds a file body and the message it must show: wrong app, unsupported
        // version, blank title, repeated book id, note ids repeated across books, a cover that is
        // not a data URI, a shelf naming an absent book, and a manual library order that leaves
        // out a book.
        String[][] cases = {
                {"{\"app\":\"Outro\",\"version\":1,\"books\":[]}", "Escolha um backup do VLO Livros."},
                {"{\"app\":\"VLO Livros\",\"version\":2,\"books\":[]}", "Esta versão de backup não é compatível."},
                {"{\"app\":\"VLO Livros\",\"version\":1,\"books\":[{\"id\":\"a\",\"title\":\" \"}]}", "Há um título inválido no backup."},
                {"{\"app\":\"VLO Livros\",\"version\":1,\"books\":[{\"id\":\"a\",\"title\":\"A\"},{\"id\":\"a\",\"title\":\"B\"}]}",
                        "O backup contém um identificador de livro inválido."},
                {"{\"app\":\"VLO Livros\",\"version\":1,\"books\":[{\"id\":\"a\",\"title\":\"A\",\"notes\":[{\"id\":\"n\",\"text\":\"x\"}]},"
                        + "{\"id\":\"b\",\"title\":\"B\",\"notes\":[{\"id\":\"n\",\"text\":\"y\"}]}]}", "Há notas com identificadores repetidos."},
                {"{\"app\":\"VLO Livros\",\"version\":1,\"books\":[{\"id\":\"a\",\"title\":\"A\",\"cover\":\"http://x/y.jpg\"}]}",
                        "Uma imagem do backup é inválida."},
                {"{\"app\":\"VLO Livros\",\"version\":1,\"books\":[{\"id\":\"a\",\"title\":\"A\"}],\"shelves\":[{\"name\":\"S\",\"books\":[\"z\"]}]}",
                        "Uma estante faz referência a um livro ausente no backup."},
                {"{\"app\":\"VLO Livros\",\"version\":1,\"books\":[{\"id\":\"a\",\"title\":\"A\"},{\"id\":\"b\",\"title\":\"B\"}],"
                        + "\"shelves\":[{\"library\":true,\"name\":\"L\",\"manualOrder\":true,\"books\":[\"a\"]}]}",
                        "A ordem da biblioteca está incompleta no backup."},
        };
        File file = new File(ui.activity.getCacheDir(), "other.json");
        for (String[] item : cases) {
            // Every case overwrites the same file, so each import reads only the current case.
            Files.write(file.toPath(), item[0].getBytes(StandardCharsets.UTF_8));
            ui.click("Importar backup");
            ui.answer(android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            assertTrue(item[1] + " in " + ui.texts(), ui.shows(item[1]));
            // The refusal dialog is closed and the looper drained before the next import opens the
            // picker again.
            ui.dialog().dismiss();
            ui.idle();
        }
        // No case imported anything, including the ones whose earlier books were valid.
        assertTrue(ui.db().books(0).isEmpty());
    }
}
