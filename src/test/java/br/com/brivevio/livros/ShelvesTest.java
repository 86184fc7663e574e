/*
 * Drives the app through Ui and checks the database after each step, covering three paths. The
 * first creates a shelf, checks its name is required, edits its description and adds a second book
 * from the book screen, then removes the shelf while the books stay. The second moves a grid cell
 * to a typed position, counted from 1. The third reorders by drag and drop. The helpers read what
 * the tests compare: the order, cells and shelves come from LibraryDb and the visible view tree.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** "Minhas estantes": create, edit, organize from a book, reorder, remove. */
@RunWith(RobolectricTestRunner.class)
public class ShelvesTest {
    /**
     * Closes every activity the test started, so work still running in the app cannot reach the
     * next test.
     */
    @After
    public void finish() {
        Ui.finishAll();
    }

    /**
     * Titles in the order db.shelfBooks returns them, so list comparisons below check shelf order,
     * not just membership.
     */
    static List<String> order(LibraryDb db, String shelfId) {
        List<String> titles = new ArrayList<>();
        for (LibraryDb.Book book : db.shelfBooks(shelfId)) titles.add(book.title);
        return titles;
    }

    /**
     * Matches the content description "lugar: <title>," with the trailing comma, so "Primeiro"
     * cannot match a longer title such as "Primeiro livro". Fails with the title instead of
     * returning null, so a missing cell is reported where it is looked up.
     */
    static View cell(Ui ui, String title) {
        for (View view : ui.views())
            if (view.getContentDescription() != null && view.getContentDescription().toString().contains("lugar: " + title + ","))
                return view;
        throw new AssertionError("no cell for " + title);
    }

    /**
     * First shelf whose name equals the given one exactly, or null when there is none.
     */
    static LibraryDb.Shelf shelf(LibraryDb db, String name) {
        for (LibraryDb.Shelf shelf : db.shelves()) if (name.equals(shelf.name)) return shelf;
        return null;
    }

    @Test
    public void createEditOrganizeAndRemoveShelf() {
        Ui ui = Ui.start();
        ui.addBook("Vidas Secas", "Graciliano Ramos", 0);
        ui.addBook("São Bernardo", "Graciliano Ramos", 0);
        ui.click("Minhas estantes · organizar e compartilhar");
        assertTrue(ui.shows("Minhas estantes."));
        // Saving with an empty name must leave the editor open and put the error on the name
        // field.
        ui.click("Criar estante");
        ui.click("Salvar estante");
        assertEquals("Dê um nome à sua estante.", ui.field("Nome da estante").getError());
        ui.type("Nome da estante", "Regionalismo");
        // The button label carries the count of chosen books: 0 here, 1 once one item is picked
        // and the selection is used.
        ui.click("Escolher livros · 0");
        ui.item("Vidas Secas — Graciliano Ramos");
        ui.click("Usar seleção");
        assertNotNull(ui.find("Escolher livros · 1"));
        ui.click("Salvar estante");
        assertEquals("Estante salva.", ui.toast());
        LibraryDb db = ui.db();
        LibraryDb.Shelf shelf = shelf(db, "Regionalismo");
        assertEquals(List.of("Vidas Secas"), order(db, shelf.id));
        // A newly created shelf starts private, which is why the book screen later lists it as
        // "Regionalismo · Privada".
        assertFalse(shelf.isPublic());

        ui.click("Editar estante e escolher livros");
        ui.type("Sobre esta estante (opcional)", "O sertão nordestino.");
        ui.click("Salvar estante");
        assertEquals("O sertão nordestino.", db.shelf(shelf.id).description);

        ui.back();
        ui.back();
        ui.click("São Bernardo");
        ui.click("Organizar em estantes");
        // Picking the shelf in the book's dialog adds São Bernardo after the book already there,
        // as the order assertion below shows.
        ui.item("Regionalismo · Privada");
        ui.click("Salvar");
        assertEquals("Estantes atualizadas.", ui.toast());
        assertEquals(List.of("Vidas Secas", "São Bernardo"), order(db, shelf.id));

        ui.back();
        ui.click("Minhas estantes · organizar e compartilhar");
        // Index counts from 0, so this opens the second "Ver e organizar livros" entry on screen.
        ui.click("Ver e organizar livros", 1);
        // Two steps: open the removal, then confirm it in the dialog.
        ui.click("Remover esta estante");
        ui.click("Remover estante");
        ui.untilShown("Minhas estantes.");
        assertNull(db.shelf(shelf.id));
        // Both books survive the shelf's removal.
        assertEquals(2, db.books(0).size());
    }

    @Test
    public void shelfGridMovesToOneBasedPositionAndRefusesOutOfRange() {
        Ui ui = Ui.start();
        ui.addBook("Primeiro", "", 0);
        ui.addBook("Segundo", "", 0);
        ui.addBook("Terceiro", "", 0);
        LibraryDb db = ui.db();
        assertEquals(List.of("Primeiro", "Segundo", "Terceiro"), order(db, "library"));
        // The custom accessibility action opens the move dialog, whose field hint names the valid
        // range, 1 to the book count (3 here).
        cell(ui, "Terceiro").performAccessibilityAction(R.id.move_book_position, null);
        ui.idle();
        // 4 is past the end, so the dialog keeps the book in place and shows the range error.
        ui.type("De 1 a 3", "4");
        ui.click("Mover");
        assertEquals("Escolha de 1 a 3.", ui.field("De 1 a 3").getError());
        ui.type("De 1 a 3", "1");
        // Moving Terceiro to position 1 shifts the others down: [Primeiro, Segundo, Terceiro]
        // becomes [Terceiro, Primeiro, Segundo].
        ui.click("Mover");
        assertEquals(List.of("Terceiro", "Primeiro", "Segundo"), order(db, "library"));
        assertTrue(ui.shows("Ordem salva."));
    }

    @Test
    public void shelfGridReordersByDragAndDrop() throws Exception {
        Ui ui = Ui.start();
        ui.addBook("Primeiro", "", 0);
        ui.addBook("Segundo", "", 0);
        ui.addBook("Terceiro", "", 0);
        LibraryDb db = ui.db();
        // Both cells share the grid as parent, so their left and top offsets below are in the
        // grid's coordinates.
        View dragged = cell(ui, "Primeiro");
        View target = cell(ui, "Terceiro");
        dragged.performLongClick();
        ViewGroup grid = (ViewGroup) dragged.getParent();
        // The grid's parent doubles as the drag's local state and holds the private "dragged"
        // field.
        Object localState = grid.getParent();
        // Robolectric's window has no surface, so the platform refuses to start the drag that the
        // long press asked for; the grid is put in the state a started drag leaves it in.
        java.lang.reflect.Field field = localState.getClass().getDeclaredField("dragged");
        field.setAccessible(true);
        // Marks the first book of "library", Primeiro, as the one being dragged.
        field.set(localState, ui.db().shelfBooks("library").get(0).id);
        grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, 0, localState));
        // The centre of Terceiro's cell, so the drop lands on that cell.
        float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        // Dropping Primeiro on Terceiro puts it in Terceiro's place: [Primeiro, Segundo, Terceiro]
        // becomes [Segundo, Terceiro, Primeiro].
        grid.dispatchDragEvent(drag(DragEvent.ACTION_DROP, x, y, localState));
        grid.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENDED, x, y, localState));
        ui.idle();
        assertEquals(List.of("Segundo", "Terceiro", "Primeiro"), order(db, "library"));
    }

    /** A DragEvent as the window manager delivers it (DragEvent.obtain is hidden API). */
    static DragEvent drag(int action, float x, float y, Object localState) throws Exception {
        // Takes the obtain overload with the most parameters, so that every field the event
        // carries is set.
        Method obtain = null;
        for (Method method : DragEvent.class.getDeclaredMethods())
            if (method.getName().equals("obtain") && (obtain == null || method.getParameterCount() > obtain.getParameterCount()))
                obtain = method;
        obtain.setAccessible(true);
        Class<?>[] types = obtain.getParameterTypes();
        Object[] args = new Object[types.length];
        int ints = 0, floats = 0;
        // Fills arguments by type: the first int is the action and any later int is 0, the first
        // float is x and the second is y with any further float 0, every boolean is true, and
        // every Object parameter gets localState. Parameters of any other type stay null.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) args[i] = ints++ == 0 ? action : 0;
            else if (types[i] == float.class) args[i] = floats == 0 ? x : floats == 1 ? y : 0f;
            else if (types[i] == boolean.class) args[i] = true;
            else if (types[i] == Object.class) args[i] = localState;
            // Counted apart from the assignment above, so the float position advances even when
            // the value chosen is 0f.
            if (types[i] == float.class) floats++;
        }
        // obtain is static, hence the null receiver.
        return (DragEvent) obtain.invoke(null, args);
    }
}
