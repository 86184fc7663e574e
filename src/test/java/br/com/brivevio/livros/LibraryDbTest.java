/*
 * Exercises LibraryDb directly on the Robolectric application, with a new instance made before
 * each test. The tests cover upgrading a hand-built version 1 database, shelf membership and
 * manual order, the dirty flags and stamps that sync relies on, tombstones left by deleted synced
 * books, and rebuilding the whole library from a replace followed by a shelf restore. The helper
 * book() saves titled books in creation order, and ids() reads a shelf back as an ordered id list,
 * so equality checks test order as well as membership.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryDbTest {
    LibraryDb db;

    @Before
    public void open() {
        db = new LibraryDb(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes the shelf order from nextOrder, so books made one after another sort in the order they
     * were created.
     */
    LibraryDb.Book book(String title) {
        LibraryDb.Book book = new LibraryDb.Book();
        book.title = title;
        book.order = db.nextOrder();
        db.save(book);
        return book;
    }

    /**
     * Keeps the order shelfBooks returns, so asserting on this list checks the order as well as
     * which books are present.
     */
    List<String> ids(String shelf) {
        List<String> ids = new ArrayList<>();
        for (LibraryDb.Book book : db.shelfBooks(shelf)) ids.add(book.id);
        return ids;
    }

    @Test
    public void aVersionOneLibraryIsUpgradedKeepingItsBooks() {
        // Writes the version 1 layout by hand under the file name LibraryDb uses, marks it as
        // version 1 and closes it before the next LibraryDb query, which then has to open and
        // upgrade the file without losing the row.
        android.database.sqlite.SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("vlo-livros.db", 0, null);
        old.execSQL("CREATE TABLE books (id TEXT PRIMARY KEY, title TEXT NOT NULL, author TEXT, category TEXT, status TEXT, current_page INTEGER NOT NULL DEFAULT 0, total_pages INTEGER NOT NULL DEFAULT 0, summary TEXT, cover TEXT, color TEXT, identification TEXT, shelf_order INTEGER NOT NULL, created INTEGER NOT NULL, updated INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE notes (id TEXT PRIMARY KEY, book_id TEXT NOT NULL REFERENCES books(id) ON DELETE CASCADE, page INTEGER, label TEXT, body TEXT NOT NULL, created INTEGER NOT NULL, updated INTEGER NOT NULL)");
        // Only the NOT NULL columns that have no default, plus status, are filled; every other
        // column stays null.
        old.execSQL("INSERT INTO books (id,title,status,shelf_order,created,updated) VALUES (?,?,?,?,?,?)", new Object[]{"v1", "Dom Casmurro", "want", 0, 1, 1});
        old.setVersion(1);
        old.close();
        assertEquals("Dom Casmurro", db.book("v1").title);
    }

    @Test
    public void shelfMembershipKeepsItsOrderAndDropsRemovedBooks() {
        LibraryDb.Book a = book("A"), b = book("B"), c = book("C");
        LibraryDb.Shelf shelf = new LibraryDb.Shelf();
        shelf.name = "S";
        // The set carries no order, yet the shelf lists a before c, which follows the order values
        // nextOrder gave when the books were created.
        db.saveShelf(shelf, new HashSet<>(List.of(c.id, a.id)));
        assertEquals(List.of(a.id, c.id), ids(shelf.id));
        db.reorderShelf(shelf.id, new ArrayList<>(List.of(c.id, a.id)));
        // Saving again with b added keeps the manual order c, a and puts the new member b at the
        // end.
        db.saveShelf(db.shelf(shelf.id), new HashSet<>(List.of(a.id, b.id, c.id)));
        assertEquals(List.of(c.id, a.id, b.id), ids(shelf.id));
        db.delete(a.id);
        assertEquals(List.of(c.id, b.id), ids(shelf.id));
        // A reorder list that leaves out a current member (b) is refused rather than applied in
        // part.
        assertThrows(IllegalArgumentException.class, () -> db.reorderShelf(shelf.id, new ArrayList<>(List.of(c.id))));
        // "library" works as a shelf id for reordering and listing, but removeShelf refuses it.
        db.reorderShelf("library", new ArrayList<>(List.of(c.id, b.id)));
        assertEquals(List.of(c.id, b.id), ids("library"));
        assertThrows(IllegalArgumentException.class, () -> db.removeShelf("library"));
    }

    @Test
    public void editsStampBooksAndShelvesDirtyAndNewer() {
        LibraryDb.Book a = book("A");
        LibraryDb.Shelf shelf = new LibraryDb.Shelf();
        shelf.name = "S";
        db.saveShelf(shelf, new HashSet<>(List.of(a.id)));
        // Passing the current updated stamp to markSynced and shelfPublished clears both dirty
        // flags, so the note saved below is the only edit after that point.
        db.markSynced(a.id, 3, db.book(a.id).updated);
        db.shelfPublished(shelf.id, "owner", 1, db.shelf(shelf.id).updated, 1);
        assertFalse(db.book(a.id).dirty);
        assertFalse(db.shelf(shelf.id).dirty);
        long before = db.shelf(shelf.id).updated;
        LibraryDb.Note note = new LibraryDb.Note();
        note.bookId = a.id;
        note.text = "nota";
        // Saving a note counts as an edit of its book and of the shelf holding it: both become
        // dirty and the shelf's updated stamp moves forward.
        db.saveNote(note);
        assertTrue(db.book(a.id).dirty);
        assertTrue(db.shelf(shelf.id).dirty);
        assertTrue(db.shelf(shelf.id).updated > before);
        long stamp = db.book(a.id).updated;
        // The stamp is one older than the book's last edit, so revision 4 is recorded but the book
        // stays dirty, because a later change has not been uploaded yet.
        db.markSynced(a.id, 4, stamp - 1);
        assertEquals(4, db.book(a.id).cloudRevision);
        assertTrue(db.book(a.id).dirty);
    }

    @Test
    public void deletingASyncedBookLeavesATombstone() {
        LibraryDb.Book local = book("Local"), synced = book("Synced");
        // Only the synced book gets a cloud revision (7), so deleting both leaves one tombstone,
        // {id, "7"}; the local-only book leaves none.
        db.markSynced(synced.id, 7, db.book(synced.id).updated);
        db.delete(local.id);
        db.delete(synced.id);
        assertEquals(1, db.deletions().size());
        assertEquals(synced.id, db.deletions().get(0)[0]);
        assertEquals("7", db.deletions().get(0)[1]);
        LibraryDb.Book again = new LibraryDb.Book();
        again.id = synced.id;
        again.title = "Remote";
        // While the tombstone exists, a remote copy of the deleted id is refused; once
        // deletionDone clears it, the same copy is accepted.
        assertFalse(db.applyRemote(again, new ArrayList<>(), 0));
        assertNull(db.book(synced.id));
        db.deletionDone(synced.id);
        assertTrue(db.applyRemote(again, new ArrayList<>(), 0));
    }

    @Test
    public void replaceAndRestoreShelvesRebuildTheLibraryAsPrivate() throws Exception {
        LibraryDb.Book old = book("Old");
        LibraryDb.Shelf shared = new LibraryDb.Shelf();
        shared.name = "Shared";
        db.saveShelf(shared, new HashSet<>(List.of(old.id)));
        // The shelf is published before the replace, to show that replace also drops public
        // shelves.
        db.shelfPublished(shared.id, "me", 2, db.shelf(shared.id).updated, 5);
        LibraryDb.Book x = new LibraryDb.Book(), y = new LibraryDb.Book();
        x.id = "x";
        x.title = "X";
        y.id = "y";
        y.title = "Y";
        LibraryDb.Note note = new LibraryDb.Note();
        note.id = "n";
        note.bookId = "y";
        note.text = "t";
        // replace swaps in books x and y and the note on y; restoreShelves then sets the library's
        // manual order from the entry marked library and creates the "Nova" shelf from the other
        // entry.
        db.replace(new ArrayList<>(List.of(x, y)), new ArrayList<>(List.of(note)));
        db.restoreShelves(new JSONArray("[{\"library\":true,\"name\":\"Minha biblioteca\",\"manualOrder\":true,\"books\":[\"y\",\"x\"]},"
                + "{\"name\":\"Nova\",\"description\":\"d\",\"manualOrder\":true,\"books\":[\"y\",\"x\"]}]"));
        assertNull(db.book(old.id));
        assertNull(db.shelf(shared.id));
        assertEquals(List.of("y", "x"), ids("library"));
        assertEquals(1, db.notes("y").size());
        LibraryDb.Shelf restored = null;
        for (LibraryDb.Shelf shelf : db.shelves()) {
            assertFalse(shelf.isPublic());
            if ("Nova".equals(shelf.name)) restored = shelf;
        }
        // restored stays null if no shelf is named "Nova", so the call fails instead of passing on
        // an empty list.
        assertEquals(List.of("y", "x"), ids(restored.id));
    }
}
