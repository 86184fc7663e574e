/*
 * Keeps a reading library in SQLite: books, their notes, named shelves with ordered membership,
 * and tombstones for deleted books that had reached the cloud. Local edits stamp rows dirty with a
 * fresh updated value and then call the onChange listener, usually through changed(), which also
 * marks every shelf dirty. Sync code works the other way: markSynced, applyRemote,
 * acceptRemoteDeletion and shelfPublished compare the stored dirty flag and updated stamp with
 * values the caller read earlier, so an edit made in between is not overwritten or lost. Schema
 * version 5 is built in onCreate, and onUpgrade migrates older versions step by step.
 */
package br.com.brivevio.livros;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryDb extends SQLiteOpenHelper {
    /**
     * Used only by onUpgrade, to open the sample-book asset.
     */
    private final Context context;

    /**
     * Listener for local changes. Sync-side methods such as replace, applyRemote, markSynced and
     * resetSharing do not call it.
     */
    Runnable onChange;

    private void notifyChange() {
        // Reads the field once, so clearing it between the null check and the call cannot cause a
        // NullPointerException.
        Runnable run = onChange;
        if (run != null) run.run();
    }

    /**
     * Marks every shelf dirty, with no WHERE clause, because a shelf's snapshot includes book
     * data. updated becomes the larger of now and the old value plus one, so it always grows: with
     * stored 1000 and a clock at 900 it becomes 1001.
     */
    private void changed() {
        getWritableDatabase().execSQL("UPDATE shelves SET dirty=1,updated=MAX(updated+1,?)", new Object[]{System.currentTimeMillis()});
        notifyChange();
    }
    /**
     * Column order must match the fixed indexes in read(): note_count sits at index 14, between
     * updated and rating. Adding a column here means shifting those indexes.
     */
    private static final String SELECT = "SELECT b.id,b.title,b.author,b.category,b.status,b.current_page,b.total_pages,b.summary,b.cover,b.color,b.identification,b.shelf_order,b.created,b.updated,(SELECT COUNT(*) FROM notes n WHERE n.book_id=b.id) AS note_count,b.rating,b.review,b.review_public,b.cloud_revision,b.dirty FROM books b";
    private static final String SHELVES_SQL = "CREATE TABLE shelves (id TEXT PRIMARY KEY,name TEXT NOT NULL,description TEXT NOT NULL DEFAULT '',visibility TEXT NOT NULL DEFAULT 'private',remote_owner TEXT NOT NULL DEFAULT '',remote_revision INTEGER NOT NULL DEFAULT 0,dirty INTEGER NOT NULL DEFAULT 1,updated INTEGER NOT NULL,published INTEGER NOT NULL DEFAULT 0)";
    /**
     * The ON DELETE CASCADE clauses only take effect because onConfigure turns on foreign keys.
     */
    private static final String MEMBERS_SQL = "CREATE TABLE shelf_members (shelf_id TEXT NOT NULL REFERENCES shelves(id) ON DELETE CASCADE,book_id TEXT NOT NULL REFERENCES books(id) ON DELETE CASCADE,position INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(shelf_id,book_id))";

    LibraryDb(Context context) {
        // Raising the version number runs onUpgrade on existing installs, so each schema change
        // needs a matching branch there.
        super(context, "vlo-livros.db", null, 5);
        this.context = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Without this, deleting a book would leave its notes and shelf_members rows behind, and
        // deleting a shelf would leave its members.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE books (id TEXT PRIMARY KEY, title TEXT NOT NULL, author TEXT, category TEXT, status TEXT, current_page INTEGER NOT NULL DEFAULT 0, total_pages INTEGER NOT NULL DEFAULT 0, summary TEXT, cover TEXT, color TEXT, identification TEXT, shelf_order INTEGER NOT NULL, created INTEGER NOT NULL, updated INTEGER NOT NULL, rating REAL NOT NULL DEFAULT 0, review TEXT NOT NULL DEFAULT '', review_public INTEGER NOT NULL DEFAULT 1, cloud_revision INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE notes (id TEXT PRIMARY KEY, book_id TEXT NOT NULL REFERENCES books(id) ON DELETE CASCADE, page INTEGER, label TEXT, body TEXT NOT NULL, created INTEGER NOT NULL, updated INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX notes_book_idx ON notes(book_id)");
        db.execSQL("CREATE TABLE sync_deletions (id TEXT PRIMARY KEY, revision INTEGER NOT NULL)");
        createShelves(db);
    }

    /**
     * Seeds the fixed "library" shelf row. shelves() counts every book for that row instead of
     * reading shelf_members.
     */
    private void createShelves(SQLiteDatabase db) {
        db.execSQL(SHELVES_SQL);
        db.execSQL(MEMBERS_SQL);
        ContentValues library = new ContentValues();
        library.put("id", "library");
        library.put("name", "Minha biblioteca");
        library.put("updated", System.currentTimeMillis());
        db.insertOrThrow("shelves", null, library);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Installs older than version 4 get tables built from MEMBERS_SQL, which already has a
        // position column. That is why the column is added later only for version 4.
        if (oldVersion < 4) createShelves(db);
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE books ADD COLUMN rating REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE books ADD COLUMN review TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE books ADD COLUMN review_public INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE books ADD COLUMN cloud_revision INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE books ADD COLUMN dirty INTEGER NOT NULL DEFAULT 1");
            db.execSQL("CREATE TABLE sync_deletions (id TEXT PRIMARY KEY, revision INTEGER NOT NULL)");
        }
        // Remove the bundled sample books, but only those the user never touched.
        if (oldVersion < 2) try {
            // Any failure from here to the loop's end, including a missing asset or bad JSON,
            // reaches the catch below.
            InputStream input = context.getAssets().open("legacy-books.json");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] block = new byte[4096];
            int read;
            try {
                while ((read = input.read(block)) != -1) raw.write(block, 0, read);
            } finally {
                input.close();
            }
            // The whole asset is buffered before decoding, so multi-byte UTF-8 characters split
            // across 4096-byte blocks decode correctly.
            JSONArray samples = new JSONArray(raw.toString("UTF-8"));
            for (int i = 0; i < samples.length(); i++) {
                JSONObject sample = samples.getJSONObject(i);
                // A row is removed only if it still matches the sample exactly: same id, title and
                // author, status 'want', no pages or progress, no summary or cover, created equal
                // to updated, and no notes. optString returns an empty string for a missing
                // author, which matches the COALESCE on the column side.
                db.delete("books", "id=? AND title=? AND COALESCE(author,'')=? AND status='want' AND current_page=0 AND total_pages=0 AND COALESCE(summary,'')='' AND COALESCE(cover,'')='' AND created=updated AND NOT EXISTS (SELECT 1 FROM notes WHERE notes.book_id=books.id)", new String[]{sample.getString("id"), sample.getString("title"), sample.optString("author")});
            }
        } catch (Exception ex) {
            // Throwing out of onUpgrade aborts SQLiteOpenHelper's upgrade transaction, so the
            // schema changes above are rolled back as well.
            throw new IllegalStateException("Não foi possível atualizar a estante. Seus registros foram preservados.", ex);
        }
        if (oldVersion < 5) {
            if (oldVersion >= 4) db.execSQL("ALTER TABLE shelf_members ADD COLUMN position INTEGER NOT NULL DEFAULT 0");
            // Number the members of each shelf in their previous display order.
            Cursor members = db.rawQuery("SELECT m.shelf_id,m.book_id FROM shelf_members m JOIN books b ON b.id=m.book_id ORDER BY m.shelf_id,CASE b.status WHEN 'reading' THEN 0 ELSE 1 END,b.shelf_order,b.created,b.id", null);
            try {
                String shelf = "";
                int position = 0;
                while (members.moveToNext()) {
                    String id = members.getString(0);
                    // The counter restarts whenever the shelf changes. Rows (A,x), (A,y), (B,z)
                    // get positions 0, 1 and 0.
                    if (!id.equals(shelf)) {
                        shelf = id;
                        position = 0;
                    }
                    ContentValues values = new ContentValues();
                    values.put("position", position++);
                    db.update("shelf_members", values, "shelf_id=? AND book_id=?", new String[]{id, members.getString(1)});
                }
            } finally {
                members.close();
            }
            // Public shelves are marked dirty so their new member order is published again.
            db.execSQL("UPDATE shelves SET dirty=1,updated=MAX(updated+1,?) WHERE visibility='public'", new Object[]{System.currentTimeMillis()});
        }
    }

    /**
     * Maps every stored book column except note_count, which is derived by the SELECT. Booleans
     * are stored as 1 or 0.
     */
    private static ContentValues values(Book book) {
        ContentValues values = new ContentValues();
        values.put("id", book.id);
        values.put("title", book.title);
        values.put("author", book.author);
        values.put("category", book.category);
        values.put("status", book.status);
        values.put("current_page", book.page);
        values.put("total_pages", book.total);
        values.put("summary", book.summary);
        values.put("cover", book.cover);
        values.put("color", book.color);
        values.put("identification", book.identification);
        values.put("shelf_order", book.order);
        values.put("created", book.created);
        values.put("updated", book.updated);
        values.put("rating", book.rating);
        values.put("review", book.review);
        values.put("review_public", book.reviewPublic ? 1 : 0);
        values.put("cloud_revision", book.cloudRevision);
        values.put("dirty", book.dirty ? 1 : 0);
        return values;
    }

    /**
     * Indexes follow the column order of SELECT. category passes through BookCategories.clean
     * before it is stored on the Book.
     */
    private static Book read(Cursor cursor) {
        Book book = new Book();
        book.id = cursor.getString(0);
        book.title = cursor.getString(1);
        book.author = cursor.getString(2);
        book.category = BookCategories.clean(cursor.getString(3));
        book.status = cursor.getString(4);
        book.page = cursor.getInt(5);
        book.total = cursor.getInt(6);
        book.summary = cursor.getString(7);
        book.cover = cursor.getString(8);
        book.color = cursor.getString(9);
        book.identification = cursor.getString(10);
        book.order = cursor.getInt(11);
        book.created = cursor.getLong(12);
        book.updated = cursor.getLong(13);
        book.noteCount = cursor.getInt(14);
        book.rating = cursor.getDouble(15);
        book.review = cursor.getString(16);
        book.reviewPublic = cursor.getInt(17) != 0;
        book.cloudRevision = cursor.getInt(18);
        book.dirty = cursor.getInt(19) != 0;
        return book;
    }

    ArrayList<Book> books(int sort) {
        // sort 1 is title, ignoring case. sort 2 is most recently updated first. Any other value
        // is the manual shelf_order, with created and id as tiebreakers so the order stays stable.
        String order = sort == 1 ? "title COLLATE NOCASE" : sort == 2 ? "updated DESC" : "shelf_order,b.created,b.id";
        Cursor cursor = getReadableDatabase().rawQuery(SELECT + " ORDER BY " + order, null);
        ArrayList<Book> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) result.add(read(cursor));
        } finally {
            cursor.close();
        }
        return result;
    }

    Book book(String id) {
        if (id == null) return null;
        Cursor cursor = getReadableDatabase().rawQuery(SELECT + " WHERE b.id=?", new String[]{id});
        try { return cursor.moveToFirst() ? read(cursor) : null; } finally { cursor.close(); }
    }

    /**
     * Upserts a book. A missing id gets a random UUID, and created is set only when it is 0.
     * updated and dirty are always refreshed, so the next sync uploads the book.
     */
    void save(Book book) {
        if (book.id == null) book.id = UUID.randomUUID().toString();
        if (book.created == 0) book.created = System.currentTimeMillis();
        book.updated = System.currentTimeMillis();
        book.dirty = true;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = values(book);
        // An update that matches no row means the book is new, so the same values are inserted.
        if (db.update("books", values, "id=?", new String[]{book.id}) == 0) db.insertOrThrow("books", null, values);
        changed();
    }

    /**
     * Changes only the summary. An unknown id updates nothing, but changed() still runs.
     */
    void summary(String id, String summary) {
        ContentValues values = new ContentValues();
        values.put("summary", summary);
        values.put("dirty", 1);
        values.put("updated", System.currentTimeMillis());
        getWritableDatabase().update("books", values, "id=?", new String[]{id});
        changed();
    }

    void delete(String id) {
        // Read before the transaction so the book's cloud revision is still available after the
        // row is gone.
        Book book = book(id);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A tombstone is kept only for books the cloud has seen, meaning cloudRevision above
            // 0. CONFLICT_REPLACE keeps one row per id with the latest revision.
            if (book != null && book.cloudRevision > 0) {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("revision", book.cloudRevision);
                db.insertWithOnConflict("sync_deletions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // The foreign-key cascades also remove the book's notes and shelf memberships.
            db.delete("books", "id=?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed();
    }

    int nextOrder() {
        // An empty table gives -1 + 1 = 0. A highest order of 4 gives 5.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COALESCE(MAX(shelf_order),-1)+1 FROM books", null);
        try { cursor.moveToFirst(); return cursor.getInt(0); } finally { cursor.close(); }
    }

    /**
     * A null bookId returns every note, newest edit first. Otherwise it returns that book's notes
     * by page, with unpaged notes last and creation time breaking ties. The inner join leaves out
     * notes whose book row is missing.
     */
    ArrayList<Note> notes(String bookId) {
        String where = bookId == null ? "" : " WHERE n.book_id=?";
        String order = bookId == null ? "n.updated DESC" : "CASE WHEN n.page IS NULL THEN 1 ELSE 0 END,n.page,n.created";
        Cursor cursor = getReadableDatabase().rawQuery("SELECT n.id,n.book_id,n.page,n.label,n.body,n.created,n.updated,b.title FROM notes n JOIN books b ON b.id=n.book_id" + where + " ORDER BY " + order, bookId == null ? null : new String[]{bookId});
        ArrayList<Note> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Note note = new Note();
                note.id = cursor.getString(0);
                note.bookId = cursor.getString(1);
                note.page = cursor.isNull(2) ? null : cursor.getInt(2);
                note.label = cursor.getString(3);
                note.text = cursor.getString(4);
                note.created = cursor.getLong(5);
                note.updated = cursor.getLong(6);
                note.bookTitle = cursor.getString(7);
                result.add(note);
            }
        } finally { cursor.close(); }
        return result;
    }

    /**
     * Notes have no dirty flag of their own. The parent book is stamped dirty in the same
     * transaction, so the note is uploaded as part of its book.
     */
    void saveNote(Note note) {
        if (note.id == null) note.id = UUID.randomUUID().toString();
        if (note.created == 0) note.created = System.currentTimeMillis();
        note.updated = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("id", note.id);
        values.put("book_id", note.bookId);
        if (note.page == null) values.putNull("page"); else values.put("page", note.page);
        values.put("label", note.label);
        values.put("body", note.text);
        values.put("created", note.created);
        values.put("updated", note.updated);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (db.update("notes", values, "id=?", new String[]{note.id}) == 0) db.insertOrThrow("notes", null, values);
            ContentValues book = new ContentValues();
            book.put("updated", System.currentTimeMillis());
            book.put("dirty", 1);
            db.update("books", book, "id=?", new String[]{note.bookId});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        changed();
    }

    void deleteNote(String id) {
        SQLiteDatabase db = getWritableDatabase();
        // The book id has to be read before the delete, because the note row is gone afterwards.
        Cursor cursor = db.rawQuery("SELECT book_id FROM notes WHERE id=?", new String[]{id});
        String bookId = null;
        try { if (cursor.moveToFirst()) bookId = cursor.getString(0); } finally { cursor.close(); }
        db.delete("notes", "id=?", new String[]{id});
        if (bookId != null) {
            ContentValues book = new ContentValues();
            book.put("updated", System.currentTimeMillis());
            book.put("dirty", 1);
            db.update("books", book, "id=?", new String[]{bookId});
        }
        changed();
    }

    /**
     * Replaces all books and notes as given, keeping their ids, stamps and dirty flags. Deleting
     * the books also cascades through shelf_members, which restoreShelves rebuilds from a backup.
     * Nothing here calls changed() or onChange.
     */
    void replace(ArrayList<Book> books, ArrayList<Note> notes) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("notes", null, null);
            db.delete("books", null, null);
            for (Book book : books) db.insertOrThrow("books", null, values(book));
            for (Note note : notes) {
                ContentValues values = new ContentValues();
                values.put("id", note.id);
                values.put("book_id", note.bookId);
                if (note.page == null) values.putNull("page"); else values.put("page", note.page);
                values.put("label", note.label);
                values.put("body", note.text);
                values.put("created", note.created);
                values.put("updated", note.updated);
                db.insertOrThrow("notes", null, values);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Each entry is {id, revision}, with the revision read as a string.
     */
    ArrayList<String[]> deletions() {
        ArrayList<String[]> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id,revision FROM sync_deletions", null);
        try {
            while (cursor.moveToNext()) result.add(new String[]{cursor.getString(0), cursor.getString(1)});
        } finally { cursor.close(); }
        return result;
    }

    /**
     * Until this runs for an id, applyRemote refuses remote data for that book.
     */
    void deletionDone(String id) {
        getWritableDatabase().delete("sync_deletions", "id=?", new String[]{id});
    }

    /**
     * The revision is always recorded. The second update, reusing the same values plus dirty=0,
     * clears dirty only if updated still equals the stamp that was uploaded. For example, if 500
     * was sent and the user edited to 620 during the upload, nothing matches and the book stays
     * dirty.
     */
    void markSynced(String id, int revision, long updated) {
        ContentValues values = new ContentValues();
        values.put("cloud_revision", revision);
        getWritableDatabase().update("books", values, "id=?", new String[]{id});
        values.put("dirty", 0);
        getWritableDatabase().update("books", values, "id=? AND updated=?", new String[]{id, String.valueOf(updated)});
    }

    /**
     * Returns false without writing if the local book is dirty, has changed since the caller read
     * expectedUpdated, or has a pending tombstone. Otherwise it upserts the remote book as clean
     * and replaces all of its notes.
     */
    boolean applyRemote(Book remote, ArrayList<Note> notes, long expectedUpdated) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Book current = book(remote.id);
            // Returning before setTransactionSuccessful lets the finally block end the transaction
            // without committing.
            if (current != null && (current.dirty || current.updated != expectedUpdated)) return false;
            Cursor deleted = db.rawQuery("SELECT id FROM sync_deletions WHERE id=?", new String[]{remote.id});
            try { if (deleted.moveToFirst()) return false; } finally { deleted.close(); }
            remote.dirty = false;
            ContentValues values = values(remote);
            if (db.update("books", values, "id=?", new String[]{remote.id}) == 0) db.insertOrThrow("books", null, values);
            db.delete("notes", "book_id=?", new String[]{remote.id});
            for (Note note : notes) {
                ContentValues value = new ContentValues();
                value.put("id", note.id);
                // Uses remote.id rather than note.bookId, so every note attaches to the book being
                // applied.
                value.put("book_id", remote.id);
                if (note.page == null) value.putNull("page"); else value.put("page", note.page);
                value.put("label", note.label);
                value.put("body", note.text);
                value.put("created", note.created);
                value.put("updated", note.updated);
                db.insertOrThrow("notes", null, value);
            }
            db.setTransactionSuccessful();
            return true;
        } finally { db.endTransaction(); }
    }

    void acceptRemoteDeletion(String id, long expectedUpdated) {
        // Deletes only a clean row whose stamp still equals expectedUpdated. A local edit since
        // then keeps the book.
        getWritableDatabase().delete("books", "id=? AND dirty=0 AND updated=?", new String[]{id, String.valueOf(expectedUpdated)});
    }

    /**
     * Clears dirty without touching updated, so a later applyRemote given the current stamp can
     * overwrite local edits.
     */
    void allowRemote(String id) {
        ContentValues values = new ContentValues();
        values.put("dirty", 0);
        getWritableDatabase().update("books", values, "id=?", new String[]{id});
    }

    ArrayList<Shelf> shelves() {
        // The library comes first, then the other shelves in insertion order by rowid. Its count
        // is all books, while other shelves count their member rows.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT s.id,s.name,s.description,s.visibility,s.remote_owner,s.remote_revision,s.dirty,s.updated,s.published,CASE WHEN s.id='library' THEN (SELECT COUNT(*) FROM books) ELSE (SELECT COUNT(*) FROM shelf_members m WHERE m.shelf_id=s.id) END FROM shelves s ORDER BY CASE WHEN s.id='library' THEN 0 ELSE 1 END,s.rowid", null);
        ArrayList<Shelf> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Shelf shelf = new Shelf();
                shelf.id = cursor.getString(0);
                shelf.name = cursor.getString(1);
                shelf.description = cursor.getString(2);
                shelf.visibility = cursor.getString(3);
                shelf.owner = cursor.getString(4);
                shelf.revision = cursor.getInt(5);
                shelf.dirty = cursor.getInt(6) != 0;
                shelf.updated = cursor.getLong(7);
                shelf.published = cursor.getLong(8);
                shelf.count = cursor.getInt(9);
                result.add(shelf);
            }
        } finally { cursor.close(); }
        return result;
    }

    Shelf shelf(String id) {
        // Loads every shelf and scans them. An unknown or null id returns null.
        for (Shelf shelf : shelves()) if (shelf.id.equals(id)) return shelf;
        return null;
    }

    HashSet<String> members(String shelfId) {
        HashSet<String> ids = new HashSet<>();
        // The library has no member rows: its members are all books.
        if ("library".equals(shelfId)) {
            for (Book book : books(0)) ids.add(book.id);
            return ids;
        }
        Cursor cursor = getReadableDatabase().rawQuery("SELECT book_id FROM shelf_members WHERE shelf_id=?", new String[]{shelfId});
        try {
            while (cursor.moveToNext()) ids.add(cursor.getString(0));
        } finally { cursor.close(); }
        return ids;
    }

    ArrayList<Book> shelfBooks(String shelfId) {
        if ("library".equals(shelfId)) return books(0);
        ArrayList<Book> result = new ArrayList<>();
        // position orders the members. The book ordering columns only break ties between equal
        // positions.
        Cursor cursor = getReadableDatabase().rawQuery(SELECT + " JOIN shelf_members m ON m.book_id=b.id WHERE m.shelf_id=? ORDER BY m.position,b.shelf_order,b.created,b.id", new String[]{shelfId});
        try {
            while (cursor.moveToNext()) result.add(read(cursor));
        } finally { cursor.close(); }
        return result;
    }

    private static ArrayList<String> ids(ArrayList<Book> books) {
        ArrayList<String> result = new ArrayList<>();
        for (Book book : books) result.add(book.id);
        return result;
    }

    /**
     * Runs inside one transaction. It requires the shelf to exist, then passes the requested and
     * current id lists to ShelfOrder.validate before writing anything.
     */
    void reorderShelf(String shelfId, ArrayList<String> bookIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Shelf shelf = shelf(shelfId);
            if (shelf == null) throw new IllegalArgumentException("Esta estante foi removida.");
            ArrayList<String> current = ids(shelfBooks(shelfId));
            ShelfOrder.validate(bookIds, current);
            // An unchanged order commits without writes and returns before notifyChange.
            if (bookIds.equals(current)) {
                db.setTransactionSuccessful();
                return;
            }
            long stamp = System.currentTimeMillis();
            for (int i = 0; i < bookIds.size(); i++) {
                // The library's order is each book's shelf_order, so those books become dirty.
                // Other shelves only renumber member positions.
                if (shelf.library()) {
                    db.execSQL("UPDATE books SET shelf_order=?,dirty=1,updated=MAX(updated+1,?) WHERE id=?", new Object[]{i, stamp, bookIds.get(i)});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("position", i);
                    db.update("shelf_members", values, "shelf_id=? AND book_id=?", new String[]{shelfId, bookIds.get(i)});
                }
            }
            // Uses notifyChange rather than changed(), so only this shelf is marked dirty.
            db.execSQL("UPDATE shelves SET dirty=1,updated=MAX(updated+1,?) WHERE id=?", new Object[]{stamp, shelfId});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        notifyChange();
    }

    void saveShelf(Shelf shelf, HashSet<String> selected) {
        if (shelf.id == null) {
            // The count includes the library row, so 51 rows means 50 custom shelves already
            // exist. The check applies only to new shelves.
            if (shelves().size() >= 51) throw new IllegalArgumentException("Você pode criar até 50 estantes além da biblioteca.");
            shelf.id = UUID.randomUUID().toString();
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Shelf old = shelf(shelf.id);
            ArrayList<String> currentOrder = ids(shelfBooks(shelf.id));
            ArrayList<String> membersOrder = new ArrayList<>();
            // Selected ids are kept in library order, and any id that is not a stored book is
            // dropped.
            for (Book book : books(0)) if (selected.contains(book.id)) membersOrder.add(book.id);
            // ShelfOrder.reconcile combines the shelf's existing order with the new member set.
            // The result is written as positions 0, 1, 2 and so on.
            ArrayList<String> order = ShelfOrder.reconcile(currentOrder, membersOrder);
            ContentValues values = new ContentValues();
            values.put("id", shelf.id);
            values.put("name", shelf.name);
            values.put("description", shelf.description);
            values.put("dirty", 1);
            // Same monotonic rule as changed(): never below now, and always above the previous
            // stamp.
            values.put("updated", Math.max(System.currentTimeMillis(), old == null ? 0 : old.updated + 1));
            // Visibility, owner and revision are not part of values. A new shelf gets the column
            // defaults, and an existing shelf keeps its values.
            if (db.update("shelves", values, "id=?", new String[]{shelf.id}) == 0) db.insertOrThrow("shelves", null, values);
            // Library membership is implicit, so selected is ignored for it.
            if (!shelf.library()) {
                db.delete("shelf_members", "shelf_id=?", new String[]{shelf.id});
                for (int i = 0; i < order.size(); i++) {
                    ContentValues member = new ContentValues();
                    member.put("shelf_id", shelf.id);
                    member.put("book_id", order.get(i));
                    member.put("position", i);
                    db.insertOrThrow("shelf_members", null, member);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        notifyChange();
    }

    void shelfPublished(String id, String owner, int revision, long updated, long published) {
        ContentValues values = new ContentValues();
        values.put("visibility", "public");
        values.put("remote_owner", owner);
        values.put("remote_revision", revision);
        values.put("published", published);
        getWritableDatabase().update("shelves", values, "id=?", new String[]{id});
        values = new ContentValues();
        values.put("dirty", 0);
        // dirty is cleared only if the shelf was not edited after the stamp that was published.
        // This is the same rule markSynced uses for books.
        getWritableDatabase().update("shelves", values, "id=? AND updated=?", new String[]{id, String.valueOf(updated)});
    }

    /**
     * Leaves remote_owner, published and dirty as they are.
     */
    void shelfPrivate(String id, int revision) {
        ContentValues values = new ContentValues();
        values.put("visibility", "private");
        values.put("remote_revision", revision);
        getWritableDatabase().update("shelves", values, "id=?", new String[]{id});
    }

    void shelfRemote(Shelf current, String visibility, int revision) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility);
        values.put("remote_revision", revision);
        getWritableDatabase().update("shelves", values, "id=?", new String[]{current.id});
    }

    void refreshPublicStats() {
        // The same statement as the version 5 upgrade step. It does not notify the listener.
        getWritableDatabase().execSQL("UPDATE shelves SET dirty=1,updated=MAX(updated+1,?) WHERE visibility='public'", new Object[]{System.currentTimeMillis()});
    }

    void removeShelf(String id) {
        // Deleting any other shelf cascades to its member rows. Books are not affected.
        if ("library".equals(id)) throw new IllegalArgumentException("Sua biblioteca não pode ser removida.");
        getWritableDatabase().delete("shelves", "id=?", new String[]{id});
        notifyChange();
    }
    /**
     * Applies to every shelf, including the library, and marks all of them dirty so they are sent
     * again.
     */
    void resetSharing() {
        ContentValues values = new ContentValues();
        values.put("visibility", "private");
        values.put("remote_owner", "");
        values.put("remote_revision", 0);
        values.put("dirty", 1);
        values.put("published", 0);
        getWritableDatabase().update("shelves", values, null, null);
    }

    JSONArray shelvesBackup() throws Exception {
        JSONArray result = new JSONArray();
        for (Shelf shelf : shelves()) {
            JSONObject object = new JSONObject();
            object.put("name", shelf.name);
            object.put("description", shelf.description);
            object.put("library", shelf.library());
            // Stores book ids in display order rather than shelf ids, so a restore creates fresh
            // shelf ids. manualOrder tells restoreShelves to reapply this order.
            object.put("books", new JSONArray(ids(shelfBooks(shelf.id))));
            object.put("manualOrder", true);
            result.put(object);
        }
        return result;
    }

    void restoreShelves(JSONArray array) throws Exception {
        // Deleting the custom shelves cascades to their members, leaving only the reset library
        // row when array is null.
        getWritableDatabase().delete("shelves", "id<>'library'", null);
        resetSharing();
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Shelf shelf = new Shelf();
            // Entries without the library flag keep a null id, so saveShelf creates a new shelf
            // and the 50-shelf limit applies. getString throws if an entry has no name.
            if (object.optBoolean("library")) shelf.id = "library";
            shelf.name = object.getString("name").trim();
            shelf.description = object.optString("description");
            HashSet<String> bookIds = new HashSet<>();
            JSONArray books = object.optJSONArray("books");
            if (books != null) for (int b = 0; b < books.length(); b++) bookIds.add(books.getString(b));
            // Each saveShelf and reorderShelf call commits on its own, so a failure partway leaves
            // the shelves restored so far in place.
            saveShelf(shelf, bookIds);
            if (object.optBoolean("manualOrder")) {
                ArrayList<String> order = new ArrayList<>();
                if (books != null) for (int b = 0; b < books.length(); b++) order.add(books.getString(b));
                // The order list contains the same ids as bookIds, but in backup order.
                // reorderShelf validates it against the membership just saved.
                reorderShelf(shelf.id, order);
            }
        }
    }

    /**
     * A null page means the note is not tied to a page. Unpaged notes sort last for a single book.
     */
    static final class Note {
        String id, bookId, label = "", text = "", bookTitle = "";
        Integer page;
        long created, updated;
    }

    /**
     * Defaults describe a new, unsynced book: status "want", dirty and reviewPublic set,
     * cloudRevision 0. noteCount is read only and never written back.
     */
    static final class Book {
        String id, title = "", author = "", category = "", status = "want", summary = "", cover = "", color = "#4c7061", identification = "", review = "";
        int page, total, order, noteCount, cloudRevision;
        long created, updated;
        double rating;
        boolean reviewPublic = true, dirty = true;
    }

    /**
     * count is derived by shelves() and is never stored.
     */
    static final class Shelf {
        String id, name = "", description = "", visibility = "private", owner = "";
        int revision, count;
        long updated, published;
        boolean dirty = true;

        boolean library() { return "library".equals(id); }
        boolean isPublic() { return "public".equals(visibility); }
    }
}
