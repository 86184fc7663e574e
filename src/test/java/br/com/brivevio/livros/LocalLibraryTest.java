/*
 * Runs the local library features through the app's own screens via Ui: each test starts the
 * activity, acts by clicking labels and typing into hinted fields, then checks both the texts on
 * screen and what LibraryDb stored. Books can be added straight through ui.addBook, and when the
 * database is changed behind the UI, recreate makes the screens load it again. The cover tests
 * need a photo tagged with an EXIF rotation and a check that the saved cover was turned upright
 * and scaled down, which the static helpers provide. @After finishes every activity, so each test
 * starts from a fresh screen.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local library jobs, each run from the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {
    /**
     * Closes the activities started with Ui.start, so a screen left open by one test does not show
     * up in the next.
     */
    @After
    public void finish() {
        Ui.finishAll();
    }

    @Test
    public void homeShowsCountersHeroAndTopThree() {
        Ui ui = Ui.start();
        // Only the first book gets a page total (256); the other two are saved with 0.
        LibraryDb.Book first = ui.addBook("Dom Casmurro", "Machado de Assis", 256);
        ui.addBook("Vidas Secas", "Graciliano Ramos", 0);
        ui.addBook("O Cortiço", "Aluísio Azevedo", 0);
        LibraryDb db = ui.db();
        // The status is changed in the database, not through the UI, so recreate is needed before
        // the home screen can show a book under the reading label.
        first.status = "reading";
        db.save(first);
        ui.recreate();
        ui.click("Estante");
        // Passing the full list of texts as the message shows every text on screen if the
        // assertion fails.
        assertTrue(ui.texts().toString(), ui.shows("LENDO AGORA"));
        assertTrue(ui.shows("1º lugar"));
        assertTrue(ui.shows("3º lugar"));
        assertTrue(ui.texts().contains("Na sua estante · 3"));
        // All four tab labels must be present at once, whichever tab is selected.
        for (String tab : new String[]{"Estante", "Lendo", "Lidos", "Notas"}) assertTrue(ui.find(tab) != null);
    }

    @Test
    public void addBookRefusesEmptyTitleAndPlaceholderCategory() {
        Ui ui = Ui.start();
        ui.click("＋");
        assertTrue(ui.shows("Adicionar livro"));
        // Saving with an empty title puts the error on the title field instead of saving.
        ui.click("Salvar livro");
        assertEquals("Digite o título do livro.", ui.field("Nome do livro").getError());
        ui.type("Nome do livro", "Grande Sertão: Veredas");
        android.widget.ListAdapter names = ((android.widget.AutoCompleteTextView) ui.field("Escolha ou escreva uma categoria")).getAdapter();
        // The category field suggests over thirty names, with "Arte e fotografia" first.
        assertTrue(names.getCount() > 30);
        assertEquals("Arte e fotografia", names.getItem(0));
        // "Outros" is treated as the placeholder and refused: after saving, the library is still
        // empty, and only a real category like "Romance" lets the book through.
        ui.type("Escolha ou escreva uma categoria", "Outros");
        ui.click("Salvar livro");
        assertTrue(ui.db().books(0).isEmpty());
        ui.type("Escolha ou escreva uma categoria", "Romance");
        ui.click("Salvar livro");
        assertEquals("Romance", ui.db().books(0).get(0).category);
        assertEquals("Livro adicionado à estante.", ui.toast());
    }

    @Test
    public void editAndRemoveBookWithCoverAndNotes() throws Exception {
        Ui ui = Ui.start();
        LibraryDb.Book book = ui.addBook("Iracema", "José de Alencar", 0);
        LibraryDb db = ui.db();
        // Gives the book a cover file and one note and returns the file, so the test can check
        // that removing the book deletes it from disk.
        java.io.File cover = ui.coverAndNote(book, "Virgem dos lábios de mel");
        ui.click("Iracema");
        ui.click("Editar");
        assertTrue(ui.shows("Editar livro"));
        ui.type("Nome do livro", "Iracema: Lenda do Ceará");
        ui.click("Salvar livro");
        assertEquals("Livro atualizado.", ui.toast());
        assertEquals("Iracema: Lenda do Ceará", db.book(book.id).title);
        // The first "Remover livro" opens a confirmation that counts the book's notes; the second
        // confirms. The book, its notes and its cover file are then gone, and the home screen is
        // shown.
        ui.click("Remover livro");
        assertTrue(ui.shows("1 notas"));
        ui.click("Remover livro");
        assertNull(db.book(book.id));
        assertTrue(db.notes(null).isEmpty());
        assertFalse(cover.exists());
        assertTrue(ui.shows("Minha estante."));
    }

    @Test
    public void readingPanelSavesStatusAndPage() {
        Ui ui = Ui.start();
        LibraryDb.Book book = ui.addBook("Memórias Póstumas de Brás Cubas", "Machado de Assis", 300);
        ui.click("Memórias Póstumas de Brás Cubas");
        // Page 301 of a 300-page book is refused with an error on the field, and the stored page
        // stays 0.
        ui.type("Página onde parou", "301");
        ui.click("Salvar onde parei");
        assertEquals("A página não pode ultrapassar o total.", ui.field("Página onde parou").getError());
        assertEquals(0, ui.db().book(book.id).page);
        // 120 of 300 is saved and the status moves to reading; the screen shows 120/300 = 40% and
        // 300 − 120 = 180 pages left.
        ui.type("Página onde parou", "120");
        ui.click("Salvar onde parei");
        LibraryDb.Book saved = ui.db().book(book.id);
        assertEquals(120, saved.page);
        assertEquals("reading", saved.status);
        assertTrue(ui.shows("40% da leitura · 180 páginas restantes"));
        android.widget.Spinner spinner = (android.widget.Spinner) ui.views().stream()
                .filter(v -> v instanceof android.widget.Spinner).findFirst().get();
        // Spinner position 3 is finished; choosing it also moves the page to the total, 300. idle
        // lets the selection handler run before the database is read.
        spinner.setSelection(3);
        ui.idle();
        saved = ui.db().book(book.id);
        assertEquals("finished", saved.status);
        assertEquals(300, saved.page);
        assertTrue(ui.shows("Leitura concluída"));
    }

    @Test
    public void summaryAutosavesAfterTyping() {
        Ui ui = Ui.start();
        LibraryDb.Book book = ui.addBook("A Hora da Estrela", "Clarice Lispector", 0);
        ui.click("A Hora da Estrela");
        ui.click("Meu resumo");
        ui.type("Para mim, este livro fala sobre…", "Macabéa e a cidade.");
        // Right after typing, the screen shows that it is saving but the stored summary is still
        // "", so the save waits; moving the clock 400 ms forward lets it happen.
        assertTrue(ui.shows("Salvando…"));
        assertEquals("", ui.db().book(book.id).summary);
        ui.later(400);
        assertTrue(ui.shows("Salvo no celular"));
        assertEquals("Macabéa e a cidade.", ui.db().book(book.id).summary);
        ui.type("Para mim, este livro fala sobre…", "Macabéa, Olímpico e a cidade.");
        // The explicit save button stores the latest text at once and confirms with a toast.
        ui.click("Salvar resumo");
        assertEquals("Seu resumo foi salvo.", ui.toast());
        assertEquals("Macabéa, Olímpico e a cidade.", ui.db().book(book.id).summary);
    }

    @Test
    public void notesAreAddedEditedRemovedAndSearched() {
        Ui ui = Ui.start();
        ui.addBook("O Alienista", "Machado de Assis", 0);
        ui.click("O Alienista");
        ui.click("Notas (0)");
        ui.click("＋ Nova nota");
        // A note with no text is refused, with the error on the text field.
        ui.click("Salvar nota");
        assertEquals("Escreva sua anotação.", ui.field("O trecho que me chamou a atenção foi…").getError());
        ui.type("Página (opcional)", "42");
        ui.type("Uma ideia, uma frase…", "Loucura");
        ui.type("O trecho que me chamou a atenção foi…", "A Casa Verde recebe Itaguaí inteira.");
        ui.click("Salvar nota");
        assertEquals(1, ui.db().notes(null).size());
        // Editing replaces the text of the same note, so the count stays 1.
        ui.click("Editar nota");
        ui.type("O trecho que me chamou a atenção foi…", "Simão Bacamarte interna a si mesmo.");
        ui.click("Salvar nota");
        assertEquals("Simão Bacamarte interna a si mesmo.", ui.db().notes(null).get(0).text);
        ui.click("＋ Nova nota");
        ui.type("O trecho que me chamou a atenção foi…", "Itaguaí inteira na Casa Verde.");
        ui.click("Salvar nota");
        ui.back();
        ui.click("Notas");
        assertTrue(ui.shows("Minhas notas."));
        // Search matches note text regardless of case ("bacamarte"), the label ("loucura") and the
        // page ("42"); "alienista" matches the book title and so finds both notes.
        for (String query : new String[]{"bacamarte", "loucura", "42"}) {
            ui.type("Buscar nota, assunto ou livro…", query);
            assertTrue(query, ui.texts().contains("Suas anotações · 1"));
        }
        ui.type("Buscar nota, assunto ou livro…", "alienista");
        assertTrue(ui.texts().contains("Suas anotações · 2"));
        // The second note has no page or label; "nul" finding nothing shows those missing values
        // are not searched as the text null.
        for (String query : new String[]{"capitu", "nul"}) {
            ui.type("Buscar nota, assunto ou livro…", query);
            assertTrue(query, ui.texts().contains("Suas anotações · 0"));
        }
        ui.type("Buscar nota, assunto ou livro…", "");
        // With the search cleared, the first "Remover" asks and the second confirms, so one of the
        // two notes is deleted.
        ui.click("Remover");
        ui.click("Remover");
        assertEquals(1, ui.db().notes(null).size());
    }

    @Test
    public void reviewIsSavedShownAndShared() {
        Ui ui = Ui.start();
        LibraryDb.Book book = ui.addBook("Quincas Borba", "Machado de Assis", 0);
        ui.click("Quincas Borba");
        ui.click("Minha avaliação e resenha");
        android.widget.RatingBar stars = (android.widget.RatingBar) ui.views().stream()
                .filter(v -> v instanceof android.widget.RatingBar).findFirst().get();
        // The rating is set on the RatingBar itself, since it has no text label to click.
        stars.setRating(4.5f);
        ui.type("Escreva sua resenha…", "Ao vencedor, as batatas.");
        ui.click("Mostrar a avaliação e a resenha nas estantes públicas que contêm este livro");
        // Sharing goes out as ACTION_SEND wrapped in a chooser, and its text writes the rating
        // with a dot (4.5), while the screen at the end shows it with a comma (4,5).
        ui.click("Compartilhar texto");
        android.content.Intent chooser = ui.nextStarted(android.content.Intent.ACTION_CHOOSER);
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("4.5 de 5 estrelas"));
        // After one click on the public option, the saved review is not public.
        ui.click("Salvar");
        LibraryDb.Book saved = ui.db().book(book.id);
        assertEquals(4.5, saved.rating, 0.001);
        assertEquals("Ao vencedor, as batatas.", saved.review);
        assertFalse(saved.reviewPublic);
        assertTrue(ui.shows("4,5 de 5 · Minha avaliação e resenha"));
    }

    @Test
    public void homeSearchChipsAndSort() {
        Ui ui = Ui.start();
        ui.addBook("Vidas Secas", "Graciliano Ramos", 0);
        LibraryDb.Book capitaes = ui.addBook("Capitães da Areia", "Jorge Amado", 0);
        ui.addBook("Sagarana", "Guimarães Rosa", 0);
        capitaes = ui.db().book(capitaes.id);
        capitaes.status = "finished";
        ui.db().save(capitaes);
        ui.recreate();
        // An author search in lower case narrows the count to 1; the "Organizar grade e Top 3"
        // control then brings the count back to all three.
        ui.type("Buscar título, autor ou categoria…", "graciliano");
        assertTrue(ui.texts().contains("Na sua estante · 1"));
        assertTrue(ui.shows("Organizar grade e Top 3"));
        ui.click("Organizar grade e Top 3");
        assertTrue(ui.texts().contains("Na sua estante · 3"));
        ui.click("Concluídos");
        assertTrue(ui.texts().contains("Na sua estante · 1"));
        assertTrue(ui.shows("Capitães da Areia"));
        ui.click("Todos");
        ui.click("Ordenar");
        // Title order puts Capitães before Sagarana before Vidas Secas, judged by where each title
        // sits in the list of screen texts.
        ui.item("Título: A–Z");
        java.util.List<String> texts = ui.texts();
        assertTrue(texts.indexOf("Capitães da Areia") < texts.indexOf("Sagarana"));
        assertTrue(texts.indexOf("Sagarana") < texts.indexOf("Vidas Secas"));
        ui.click("Ordenar");
        // Capitães was saved last, when it was marked finished, so sorting by last update puts it
        // before Vidas Secas.
        ui.item("Última atualização");
        texts = ui.texts();
        assertTrue(texts.indexOf("Capitães da Areia") < texts.indexOf("Vidas Secas"));
    }

    /** A 2000×1000 JPEG, red above and blue below, tagged to be shown turned 90° clockwise. */
    static android.net.Uri rotatedPhoto(Ui ui) throws Exception {
        // Turned 90° clockwise, the top edge goes to the right, so the upright image is 1000×2000
        // with red on the right and blue on the left. The nanoTime file name keeps two calls in
        // one test from writing to the same file.
        android.graphics.Bitmap raw = android.graphics.Bitmap.createBitmap(2000, 1000, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(raw);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(android.graphics.Color.RED);
        canvas.drawRect(0, 0, 2000, 500, paint);
        paint.setColor(android.graphics.Color.BLUE);
        canvas.drawRect(0, 500, 2000, 1000, paint);
        java.io.File file = new java.io.File(ui.activity.getCacheDir(), "photo-" + System.nanoTime() + ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            raw.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(file.getAbsolutePath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return android.net.Uri.fromFile(file);
    }

    /** A small JPEG as a data URL, as the app sends covers. */
    static String jpegData() {
        // A plain 60×90 image; NO_WRAP keeps line breaks out of the base64, so the data URL is a
        // single line.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(60, 90, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.rgb(40, 90, 160));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        return "data:image/jpeg;base64," + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
    }

    /**
     * The upright 1000×2000 photo scaled to half is 500×1000; at mid height, x = 400 must be red
     * and x = 100 blue, which only holds if the EXIF rotation was applied and not just the
     * scaling.
     */
    static void assertUprightCover(Ui ui, String name) {
        android.graphics.Bitmap cover = android.graphics.BitmapFactory.decodeFile(
                new java.io.File(new java.io.File(ui.activity.getFilesDir(), "covers"), name).getAbsolutePath());
        assertEquals(500, cover.getWidth());
        assertEquals(1000, cover.getHeight());
        int right = cover.getPixel(400, 500), left = cover.getPixel(100, 500);
        assertTrue(android.graphics.Color.red(right) > 200 && android.graphics.Color.blue(right) < 80);
        assertTrue(android.graphics.Color.blue(left) > 200 && android.graphics.Color.red(left) < 80);
    }

    @Test
    public void galleryCoverIsStoredUprightAndDownscaled() throws Exception {
        Ui ui = Ui.start();
        LibraryDb.Book book = ui.addBook("Triste Fim de Policarpo Quaresma", "Lima Barreto", 0);
        ui.click("Triste Fim de Policarpo Quaresma");
        ui.click("Trocar capa");
        ui.item("Escolher da minha galeria");
        // answer returns the intent the app launched and hands the photo back as its result; from
        // the book screen the cover is stored at once.
        android.content.Intent asked = ui.answer(android.app.Activity.RESULT_OK, new android.content.Intent().setData(rotatedPhoto(ui)));
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("Capa salva no celular.", ui.toast());
        assertUprightCover(ui, ui.db().book(book.id).cover);

        ui.back();
        ui.click("＋");
        ui.type("Nome do livro", "Clara dos Anjos");
        ui.click("Minha galeria");
        // From the add-book form the chosen cover is only kept until the book is saved, and is
        // then stored upright in the same way.
        ui.answer(android.app.Activity.RESULT_OK, new android.content.Intent().setData(rotatedPhoto(ui)));
        assertEquals("Capa escolhida. Salve o livro para confirmar.", ui.toast());
        ui.click("Salvar livro");
        for (LibraryDb.Book saved : ui.db().books(0))
            if (saved.title.equals("Clara dos Anjos")) assertUprightCover(ui, saved.cover);
    }

    @Test
    public void backNavigationAndRecreationRestoreTheScreen() {
        Ui ui = Ui.start();
        ui.addBook("O Guarani", "José de Alencar", 0);
        ui.clickDescribed("Lidos");
        assertTrue(ui.shows("Leituras concluídas."));
        ui.back();
        assertTrue(ui.shows("Minha estante."));
        ui.click("O Guarani");
        ui.click("Meu resumo");
        // Recreating keeps the open summary tab, and recreating during an edit keeps the unsaved
        // title; Cancel, then two backs return home and then finish the activity.
        ui.recreate();
        assertTrue(ui.shows("O livro nas suas palavras"));
        ui.click("Editar");
        ui.type("Nome do livro", "O Guarani (rascunho)");
        ui.recreate();
        assertEquals("O Guarani (rascunho)", ui.field("Nome do livro").getText().toString());
        ui.click("Cancelar");
        ui.back();
        assertTrue(ui.shows("Minha estante."));
        ui.back();
        assertTrue(ui.activity.isFinishing());
    }
}
