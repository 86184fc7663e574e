/*
 * Acts as the client for a remote JSON backend on behalf of the local library database. It covers
 * device sign-in, anonymous installation profiles, two-way book sync with revision checks, shelf
 * publishing, recommendations, friends, and loading cover and avatar images. Public methods queue
 * a Task on a single-thread worker, or on a three-thread pool for images, and post the result or
 * error to the main thread. Every HTTP call goes through bytes, which maps 401 to AuthRequired and
 * 409 with a conflict body to Conflict. Session state lives in SharedPreferences: the token, the
 * cached user, the bound owner id, the installation key and any pending login ticket.
 */
package br.com.brivevio.livros;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineClient {
    /** The app's backend; the setting "vlo.backend" points it elsewhere (a stand-in). */
    static final String BASE = System.getProperty("vlo.backend", "https://shelf-service.example");

    /**
     * Thrown by bytes on a 401 when a bearer was sent, by profile when the session carries no
     * user, and by ensureSharingNow when the library has an owner but no usable credential.
     */
    static final class AuthRequired extends Exception {
        AuthRequired(String message) { super(message); }
    }

    /**
     * Built by bytes from an HTTP 409 whose JSON body has a "conflict" key. id is the last segment
     * of the request path, remote is the server's copy (null if "conflict" is not an object), and
     * deletion is true when the rejected request was a DELETE. resolve consumes it.
     */
    static final class Conflict extends Exception {
        final String id;
        final JSONObject remote;
        final boolean deletion;
        Conflict(String id, JSONObject remote, boolean deletion) {
            super("Este livro foi alterado em outro aparelho. Seus registros locais foram preservados.");
            this.id = id; this.remote = remote; this.deletion = deletion;
        }
    }

    /**
     * Both methods run on the main thread. Each submitted task produces at most one of them, and
     * none once closed is set.
     */
    interface Callback<T> {
        void success(T value);
        void failure(Exception error);
    }

    /**
     * Runs on a background executor; any Exception it throws is routed to Callback.failure instead
     * of escaping.
     */
    interface Task<T> { T run() throws Exception; }

    private final Context context;
    private final SharedPreferences prefs;
    private final LibraryDb db;
    private final File coverDir;
    private final File avatarDir;
    /**
     * Being single-threaded, the worker runs login, profile, sync and sharing tasks one at a time
     * in submission order, so their preference and database updates never interleave.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Image loads use a separate pool, so up to three covers or avatars download at once without
     * waiting behind a sync queued on worker.
     */
    private final ExecutorService artwork = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read inside the runnables posted to the main looper, so results that arrive after close are
     * dropped instead of delivered.
     */
    private boolean closed;

    OnlineClient(Context context, LibraryDb db, File coverDir) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("vlo-online", Context.MODE_PRIVATE);
        this.db = db;
        this.coverDir = coverDir;
        this.avatarDir = new File(context.getCacheDir(),
                "profile-pictures");
        avatarDir.mkdirs();
        // One-time migration: a stored version below 1, including a fresh install's default 0,
        // runs db.refreshPublicStats once and then records 1 so later constructions skip it.
        int version = prefs.getInt("publicFieldsVersion", 0);
        if (version < 1) {
            db.refreshPublicStats();
            prefs.edit().putInt("publicFieldsVersion", 1).apply();
        }
    }

    /**
     * Only checks that a non-empty token is stored; whether the server still accepts it is learned
     * on the next request.
     */
    boolean connected() { return !prefs.getString("token", "").isEmpty(); }
    /**
     * A stored installation key is enough here, because ensureSharingNow can exchange it for a new
     * token.
     */
    boolean sharingReady() {
        return connected() || !prefs.getString("installationKey", "").isEmpty();
    }
    /**
     * Sync is limited to users whose cached profile says authType "google". An installation-only
     * profile returns false, which makes syncNow a no-op that reports 0.
     */
    boolean canSync() {
        return connected() && "google".equals(cachedUser().optString("authType"));
    }
    boolean googleEnabled() { return prefs.getBoolean("googleEnabled", false); }
    /**
     * True when the library is bound to an owner but neither a token nor an installation key
     * remains. This is exactly the case in which ensureSharingNow throws AuthRequired instead of
     * creating a new anonymous profile.
     */
    boolean needsGoogleLogin() {
        return !sharingReady() && !prefs.getString("owner", "").isEmpty();
    }
    /**
     * A device login has been started and not yet exchanged or expired.
     */
    boolean pending() { return !prefs.getString("ticket", "").isEmpty(); }

    /**
     * Returns an empty object when nothing is stored or the stored text is not valid JSON, so
     * callers can use optString without null checks.
     */
    JSONObject cachedUser() {
        try { return new JSONObject(prefs.getString("user", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    <T> void submit(Task<T> task, Callback<T> callback) {
        submitOn(worker, task, callback);
    }

    /**
     * The task's value or exception is captured on the executor thread and handed to the main
     * looper. The closed check happens there, at delivery time, not when the task was queued.
     */
    private <T> void submitOn(ExecutorService executor, Task<T> task, Callback<T> callback) {
        executor.submit(() -> {
            try {
                T value = task.run();
                main.post(() -> {
                    if (!closed) callback.success(value);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!closed) callback.failure(error);
                });
            }
        });
    }

    /**
     * 32 random bytes encode to a 43-character URL-safe string without padding. It is used as the
     * login verifier and as the installation key.
     */
    private static String token() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * SHA-256 gives 32 bytes, which also encode to 43 URL-safe characters. It is used for the
     * login challenge, avatar cache file names and shelf operation keys.
     */
    private static String hash(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return Base64.encodeToString(digest.digest(value.getBytes(StandardCharsets.UTF_8)),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private byte[] bytes(String method, String path, JSONObject body, String bearer)
            throws Exception {
        // Allowing only paths under /api/ without line breaks keeps every request relative to
        // BASE. This includes requests built from cover and avatar paths that came from the
        // server.
        if (!path.startsWith("/api/") || path.contains("\r") || path.contains("\n")) {
            throw new IllegalArgumentException("Endereço inválido.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        // Redirects are not followed. A 3xx status takes the input-stream branch and then fails
        // the 2xx check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "VLOLivros/2.8.1 Android");
        connection.setRequestProperty("Accept", "application/json,image/jpeg,image/png,image/webp");
        // An empty bearer sends no Authorization header; installation sign-in and public covers
        // rely on this.
        if (!bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // The body length is known in advance, so it is sent in fixed-length mode rather
                // than buffered by the connection.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            // getErrorStream may return null; read then yields an empty array, JSON parsing fails,
            // and the generic message remains.
            InputStream stream = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            // Every response, JSON or image, is capped at 16 MiB.
            byte[] data = read(stream, 16 * 1024 * 1024);
            if (status >= 400) {
                String message = "Não foi possível conectar. Verifique a internet e tente novamente.";
                JSONObject json = null;
                try {
                    json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    message = json.optString("error", message);
                } catch (Exception ignored) { /* non-JSON failure */ }
                // A 401 becomes AuthRequired only when a bearer was sent. The stored token is
                // removed only if it is still the one this request used, so a newer token saved
                // meanwhile survives.
                if (status == 401 && !bearer.isEmpty()) {
                    if (bearer.equals(prefs.getString("token", ""))) {
                        prefs.edit().remove("token").apply();
                    }
                    throw new AuthRequired(message);
                }
                // For example, DELETE /api/books/abc answered with 409 and {"conflict":{...}}
                // yields Conflict("abc", that object, true). A 409 without that key falls through
                // to IllegalStateException.
                if (status == 409 && json != null && json.has("conflict")) {
                    throw new Conflict(path.substring(path.lastIndexOf('/') + 1),
                            json.optJSONObject("conflict"), "DELETE".equals(method));
                }
                throw new IllegalStateException(message);
            }
            // Reached only for status codes below 400, so this catches 1xx and unfollowed 3xx
            // responses.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("A conexão não pôde ser concluída.");
            }
            return data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the stored token, or no header when none is stored, and parses the whole body as one
     * JSON object; a non-JSON success body throws.
     */
    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        return new JSONObject(new String(bytes(method, path, body, prefs.getString("token", "")),
                StandardCharsets.UTF_8));
    }

    /**
     * A null stream gives an empty array. The limit is checked before each write, so a total of
     * exactly limit bytes passes and one byte more fails. The stream is closed on both success and
     * failure.
     */
    static byte[] read(InputStream stream, int limit) throws Exception {
        if (stream == null) return new byte[0];
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                if (output.size() + count > limit) {
                    throw new IllegalArgumentException("Este arquivo é grande demais.");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            stream.close();
        }
    }

    /**
     * First step of device login. The random verifier stays on the device and only its SHA-256 is
     * sent as the challenge. The ticket, verifier and expiry are stored, and the returned login
     * URL is handed to the callback for the user to open.
     */
    void startLogin(Callback<String> callback) {
        submit(() -> {
            String verifier = token();
            JSONObject body = new JSONObject();
            body.put("challenge", hash(verifier));
            JSONObject response = request("POST", "/api/auth/device/start", body);
            prefs.edit().putString("ticket", response.getString("ticket"))
                    .putString("verifier", verifier)
                    .putLong("loginExpires", response.getLong("expiresAt")).apply();
            return response.getString("loginUrl");
        }, callback);
    }

    /**
     * Meant to be polled. It returns false while no login is pending or the server still answers
     * pending, and true once a token is stored and the profile is loaded. An expired attempt
     * clears the ticket and verifier and fails.
     */
    void finishLogin(Callback<Boolean> callback) {
        submit(() -> {
            if (!pending()) return false;
            // expiresAt is compared against currentTimeMillis, so it is treated as epoch
            // milliseconds.
            if (prefs.getLong("loginExpires", 0) < System.currentTimeMillis()) {
                prefs.edit().remove("ticket").remove("verifier").apply();
                throw new IllegalStateException("A tentativa de conexão expirou. Tente novamente.");
            }
            JSONObject body = new JSONObject();
            body.put("ticket", prefs.getString("ticket", ""));
            body.put("verifier", prefs.getString("verifier", ""));
            JSONObject response = request("POST", "/api/auth/device/exchange", body);
            if (response.optBoolean("pending")) return false;
            prefs.edit().putString("token", response.getString("token")).remove("ticket")
                    .remove("verifier").apply();
            // The token is saved before profile runs. If profile rejects the user because of an
            // owner mismatch, profile itself removes that token again.
            profile();
            return true;
        }, callback);
    }

    /**
     * Loads /api/session, stores googleEnabled, and enforces the owner binding. The first
     * successful call records the user id as owner. A later call that returns a different id drops
     * the token and cached user and fails, leaving local books untouched.
     */
    private JSONObject profile() throws Exception {
        JSONObject session = request("GET", "/api/session", null);
        JSONObject user = session.optJSONObject("user");
        // A session without a user means the token is no longer accepted, so it is cleared and the
        // caller must sign in again.
        if (user == null) {
            prefs.edit().remove("token").apply();
            throw new AuthRequired("Abra seu perfil para conectar novamente.");
        }
        prefs.edit().putBoolean("googleEnabled", session.optBoolean("googleEnabled")).apply();
        String owner = prefs.getString("owner", "");
        if (!owner.isEmpty() && !owner.equals(user.getString("id"))) {
            prefs.edit().remove("token").remove("user").apply();
            throw new IllegalStateException("Esta biblioteca está vinculada a outro perfil. "
                    + "Conecte o perfil usado anteriormente para preservar suas estantes.");
        }
        SharedPreferences.Editor edit = prefs.edit().putString("owner", user.getString("id"))
                .putString("user", user.toString());
        if ("google".equals(user.optString("authType"))) {
            // A Google identity now owns this installation, so the installation key
            // is no longer kept.
            edit.remove("installationKey");
        }
        edit.apply();
        return user;
    }

    /**
     * A null avatar leaves the server's picture unchanged, while an empty string is sent as given.
     * When a non-empty data URL was sent and the server returns an avatar path, the decoded bytes
     * are written to the cache file that avatar() reads, so the new picture shows without a
     * download.
     */
    void updateProfile(String name, String handle, String bio, String avatar,
            Callback<JSONObject> callback) {
        submit(() -> {
            ensureSharingNow("");
            JSONObject body = new JSONObject();
            body.put("name", name);
            body.put("handle", handle);
            body.put("bio", bio);
            body.put("visibility", "private");
            if (avatar != null) body.put("avatar", avatar);
            JSONObject user = request("PUT", "/api/profile", body).getJSONObject("user");
            prefs.edit().putString("user", user.toString()).apply();
            if (avatar != null && !avatar.isEmpty() && !user.optString("avatar").isEmpty()) {
                try {
                    // Skips the "data:…;base64," prefix. With no comma, indexOf returns -1 and the
                    // whole string is decoded.
                    byte[] data = Base64.decode(avatar.substring(avatar.indexOf(',') + 1),
                            Base64.DEFAULT);
                    try (FileOutputStream output = new FileOutputStream(
                            avatarFile(user.getString("avatar")))) {
                        output.write(data);
                    }
                } catch (Exception ignored) { /* next profile view downloads it */ }
            }
            return user;
        }, callback);
    }

    /**
     * The finally block clears credentials, any pending login and friend notification state even
     * when the server call fails, and that failure still reaches the callback. The owner and
     * installation key are kept, so the library stays bound to its profile.
     */
    void logout(Callback<Boolean> callback) {
        submit(() -> {
            try { request("POST", "/api/logout", new JSONObject()); }
            finally {
                prefs.edit().remove("token").remove("user").remove("ticket")
                        .remove("verifier").apply();
                AppNotifications.forgetFriends(context);
            }
            return true;
        }, callback);
    }

    /**
     * After the server accepts the deletion, clear() removes every preference, including owner and
     * installationKey, so the next sharing action creates a brand-new profile. Local books then
     * have cloudRevision reset to 0 and queued deletions are discarded, leaving the library purely
     * local.
     */
    void deleteAccount(Callback<Boolean> callback) {
        submit(() -> {
            ensureSharingNow("");
            JSONObject body = new JSONObject();
            body.put("confirm", "EXCLUIR");
            request("DELETE", "/api/account", body);
            prefs.edit().clear().apply();
            AppNotifications.forgetFriends(context);
            db.resetSharing();
            for (LibraryDb.Book book : db.books(0)) {
                book.cloudRevision = 0;
                db.save(book);
            }
            for (String[] deletion : db.deletions()) db.deletionDone(deletion[0]);
            return true;
        }, callback);
    }

    void sync(Callback<Integer> callback) {
        submit(this::syncNow, callback);
    }

    /**
     * Pulls the whole remote listing into a map, pushes queued deletions, then walks local books
     * pushing dirty ones or applying newer remote copies, and finally applies remote books that
     * are unknown locally. Removing map entries as they are handled means each remote book is
     * considered once. The result counts pushed and applied books; deletions are not counted.
     */
    private int syncNow() throws Exception {
        if (!canSync()) return 0;
        // Revalidates the token and owner binding before any book is read or written.
        profile();
        Map<String, JSONObject> remote = new HashMap<>();
        String cursor = "";
        do {
            JSONObject page = request("GET", "/api/books" + (cursor.isEmpty() ? "" : "?cursor="
                    + URLEncoder.encode(cursor, "UTF-8")), null);
            JSONArray remoteBooks = page.getJSONArray("books");
            for (int i = 0; i < remoteBooks.length(); i++) {
                JSONObject item = remoteBooks.getJSONObject(i);
                remote.put(item.getString("id"), item);
            }
            // A null or missing nextCursor ends paging. For example, pages fetched with "", then
            // "c2", then a null cursor make three requests.
            cursor = page.isNull("nextCursor") ? "" : page.optString("nextCursor", "");
        } while (!cursor.isEmpty());
        int changed = 0;
        for (String[] deletion : db.deletions()) {
            JSONObject body = new JSONObject();
            // deletion[1] is the revision the deletion was based on; if the server copy moved on,
            // the request fails with a Conflict that aborts the sync.
            body.put("baseRevision", Integer.parseInt(deletion[1]));
            request("DELETE", "/api/books/" + deletion[0], body);
            // Each deletion is marked done right after its own request succeeds, so a failure
            // midway leaves only the remaining deletions queued.
            db.deletionDone(deletion[0]);
            remote.remove(deletion[0]);
        }
        for (LibraryDb.Book local : db.books(0)) {
            // The entry is removed even for dirty books, so the final loop never applies the
            // server copy over a book that was just pushed.
            JSONObject item = remote.remove(local.id);
            if (local.dirty) {
                JSONObject body = new JSONObject();
                body.put("baseRevision", local.cloudRevision);
                body.put("book", serialize(local));
                // baseRevision is the last revision this device saw. A stale value produces a
                // Conflict, which stops the sync at this book.
                JSONObject response = request("PUT", "/api/books/" + local.id, body);
                JSONObject saved = response.getJSONObject("book");
                // The updated time of the copy that was pushed is passed along with the new
                // revision.
                db.markSynced(local.id, saved.getInt("cloudRevision"), local.updated);
                changed++;
            } else if (item != null && item.optInt("cloudRevision") > local.cloudRevision) {
                apply(item, local.updated);
                changed++;
            }
        }
        // Whatever remains in the map exists only on the server. Entries flagged deleted are
        // skipped, since there is nothing local to remove.
        for (JSONObject item : remote.values()) {
            if (!item.optBoolean("deleted")) {
                apply(item, 0);
                changed++;
            }
        }
        // lastSync is written only when every step before it succeeded, because any exception
        // leaves the method earlier.
        prefs.edit().putLong("lastSync", System.currentTimeMillis()).apply();
        return changed;
    }

    /**
     * Reads at most 900,000 bytes. The label comes from the leading bytes: a first byte of 0x89
     * gives png, 'R','I' with more than 12 bytes gives webp, and anything else gives jpeg. A
     * 20-byte file starting 'R','I' becomes "data:image/webp;base64,…".
     */
    static String coverData(File file) throws Exception {
        byte[] data = read(new FileInputStream(file), 900_000);
        String type = data.length > 3 && data[0] == (byte) 0x89 ? "png"
                : data.length > 12 && data[0] == 'R' && data[1] == 'I' ? "webp" : "jpeg";
        return "data:image/" + type + ";base64," + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Timestamps are written as ISO-8601 instants, the cover is embedded as a data URL, and a null
     * note page becomes JSON null. A cover file over 900,000 bytes makes coverData throw, which
     * fails the push of that book.
     */
    JSONObject serialize(LibraryDb.Book book) throws Exception {
        JSONObject item = new JSONObject();
        item.put("id", book.id);
        item.put("title", book.title);
        item.put("author", book.author);
        item.put("category", book.category);
        item.put("status", book.status);
        item.put("page", book.page);
        item.put("total", book.total);
        item.put("summary", book.summary);
        item.put("color", book.color);
        item.put("order", book.order);
        item.put("identificationNote", book.identification);
        item.put("createdAt", Instant.ofEpochMilli(book.created).toString());
        item.put("updatedAt", Instant.ofEpochMilli(book.updated).toString());
        item.put("rating", book.rating);
        item.put("review", book.review);
        item.put("reviewPublic", book.reviewPublic);
        item.put("cover", book.cover.isEmpty() ? "" : coverData(new File(coverDir, book.cover)));
        JSONArray notes = new JSONArray();
        for (LibraryDb.Note note : db.notes(book.id)) {
            JSONObject value = new JSONObject();
            value.put("id", note.id);
            value.put("text", note.text);
            value.put("label", note.label);
            value.put("page", note.page == null ? JSONObject.NULL : note.page);
            value.put("createdAt", Instant.ofEpochMilli(note.created).toString());
            value.put("updatedAt", Instant.ofEpochMilli(note.updated).toString());
            notes.put(value);
        }
        item.put("notes", notes);
        return item;
    }

    /**
     * remoteWins is passed through to the database. syncNow passes the local updated time for
     * books it already has and 0 for new ones. The cover is fetched through bytes and saved as a
     * JPEG under a fresh random name, so no existing cover file is overwritten.
     */
    private void apply(JSONObject item, long remoteWins) throws Exception {
        String id = item.getString("id");
        if (item.optBoolean("deleted")) { db.acceptRemoteDeletion(id, remoteWins); return; }
        LibraryDb.Book book = new LibraryDb.Book();
        book.id = id;
        book.title = item.getString("title");
        book.author = item.optString("author");
        // Missing fields fall back to defaults: category "Outros", status "want", colour "#4c7061"
        // and zero for numbers.
        book.category = item.optString("category", "Outros");
        book.status = item.optString("status", "want");
        book.page = item.optInt("page");
        book.total = item.optInt("total");
        book.summary = item.optString("summary");
        book.color = item.optString("color", "#4c7061");
        book.order = item.optInt("order");
        book.identification = item.optString("identificationNote");
        book.created = Instant.parse(item.getString("createdAt")).toEpochMilli();
        book.updated = Instant.parse(item.getString("updatedAt")).toEpochMilli();
        book.rating = item.optDouble("rating", 0);
        book.review = item.optString("review");
        // Unlike the other booleans, a missing reviewPublic defaults to true.
        book.reviewPublic = item.optBoolean("reviewPublic", true);
        book.cloudRevision = item.getInt("cloudRevision");
        book.dirty = false;
        String cover = item.optString("cover");
        File writtenCover = null;
        if (!cover.isEmpty()) {
            // The cover value is a server path. bytes only accepts it if it starts with /api/, and
            // the stored token is sent.
            Bitmap bitmap = CoverCatalog.decode(bytes("GET", cover, null, prefs.getString("token", "")));
            File out = new File(coverDir, "online-" + UUID.randomUUID() + ".jpg");
            try (FileOutputStream output = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output);
            } finally {
                // The bitmap's memory is released in finally, so it is freed even when writing the
                // file fails.
                bitmap.recycle();
            }
            book.cover = out.getName();
            writtenCover = out;
        }
        ArrayList<LibraryDb.Note> notes = new ArrayList<>();
        JSONArray remoteNotes = item.optJSONArray("notes");
        if (remoteNotes != null) for (int i = 0; i < remoteNotes.length(); i++) {
            JSONObject value = remoteNotes.getJSONObject(i);
            LibraryDb.Note note = new LibraryDb.Note();
            note.id = value.getString("id");
            note.bookId = id;
            note.text = value.getString("text");
            note.label = value.optString("label");
            // isNull is true both for an explicit null and for a missing key, and either one
            // leaves the page null.
            note.page = value.isNull("page") ? null : value.optInt("page");
            note.created = Instant.parse(value.getString("createdAt")).toEpochMilli();
            note.updated = Instant.parse(value.getString("updatedAt")).toEpochMilli();
            notes.add(note);
        }
        // When the database declines the remote copy, the cover file written above is deleted so
        // it does not linger unreferenced.
        if (!db.applyRemote(book, notes, remoteWins) && writtenCover != null) {
            writtenCover.delete();
        }
    }

    /**
     * Keeping the local side resends the local book, or repeats the deletion, using the revision
     * reported in the conflict as the base. Yielding drops any queued deletion, calls
     * db.allowRemote, and applies the remote copy. Either branch then runs a full syncNow, whose
     * count becomes the result.
     */
    void resolve(Conflict conflict, boolean keepLocal, Callback<Integer> callback) {
        submit(() -> {
            // A conflict without a remote object uses base revision 0.
            int revision = conflict.remote == null ? 0 : conflict.remote.optInt("cloudRevision");
            LibraryDb.Book local = db.book(conflict.id);
            if (keepLocal) {
                JSONObject body = new JSONObject();
                body.put("baseRevision", revision);
                if (!conflict.deletion) {
                    // A PUT needs the local book; if it was removed in the meantime there is
                    // nothing to send.
                    if (local == null) throw new IllegalStateException("O livro não está mais no celular.");
                    body.put("book", serialize(local));
                }
                JSONObject response = request(conflict.deletion ? "DELETE" : "PUT",
                        "/api/books/" + conflict.id, body);
                if (conflict.deletion) db.deletionDone(conflict.id);
                else db.markSynced(local.id, response.getJSONObject("book").getInt("cloudRevision"),
                        local.updated);
            } else {
                db.deletionDone(conflict.id);
                if (local != null) db.allowRemote(local.id);
                // remoteWins is the local updated time, or 0 when the book no longer exists
                // locally.
                if (conflict.remote != null) apply(conflict.remote, local == null ? 0 : local.updated);
            }
            return syncNow();
        }, callback);
    }

    /**
     * The query is URL-encoded, and the stored token, if any, is sent with the request.
     */
    void explore(String query, Callback<JSONArray> callback) {
        submit(() -> request("GET", "/api/explore?q="
                + URLEncoder.encode(query, "UTF-8"), null).getJSONArray("shelves"), callback);
    }

    /**
     * owner must be 3 to 40 characters starting with a lowercase letter or digit, and a non-empty
     * slug 1 to 100 characters. Both are checked before they are placed in the path. An empty slug
     * requests the owner's page, and an empty cursor omits the parameter.
     */
    void shelf(String owner, String slug, String cursor, Callback<JSONObject> callback) {
        submit(() -> {
            if (!owner.matches("[a-z0-9][a-z0-9_-]{2,39}")) {
                throw new IllegalArgumentException("Endereço de estante inválido.");
            }
            if (!slug.isEmpty() && !slug.matches("[A-Za-z0-9_-]{1,100}")) {
                throw new IllegalArgumentException("Estante inválida.");
            }
            return request("GET", "/api/public/" + owner
                    + (slug.isEmpty() ? "" : "/" + slug)
                    + (cursor.isEmpty() ? "" : "?cursor="
                    + URLEncoder.encode(cursor, "UTF-8")), null);
        }, callback);
    }

    /**
     * Accepts only an inline JPEG data URL shorter than 90,001 characters or one of two cover path
     * shapes; anything else is rejected. Paths are fetched without a bearer. The image is scaled
     * to fit 240x360 with its aspect ratio kept. For example, 600x900 gives scale 0.4 and 240x360,
     * and 300x300 gives 0.8 and 240x240.
     */
    void publicCover(String cover, Callback<Bitmap> callback) {
        submitOn(artwork, () -> {
            byte[] data;
            if (cover.length() < 90_001
                    && cover.matches("data:image/jpeg;base64,[A-Za-z0-9+/=]+")) {
                data = Base64.decode(cover.substring(cover.indexOf(',') + 1),
                        Base64.DEFAULT);
            } else if (cover.matches("/api/covers/[A-Za-z0-9_-]+/[A-Za-z0-9_-]+")
                    || cover.matches("/api/shelf-covers/[a-z0-9][a-z0-9_-]{2,39}/"
                    + "[A-Za-z0-9_-]{1,100}/[A-Za-z0-9_-]{1,100}"
                    + "(?:\\?v=[1-9][0-9]{0,9})?")) {
                data = bytes("GET", cover, null, "");
            } else {
                throw new IllegalArgumentException("Capa inválida.");
            }
            Bitmap bitmap = CoverCatalog.decode(data);
            float scale = Math.min(1, Math.min(240f / bitmap.getWidth(),
                    360f / bitmap.getHeight()));
            // Images already within the box are returned at their original size.
            if (scale >= 1) return bitmap;
            Bitmap resized = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap may return the same instance, so the source is recycled only when
            // a new bitmap was made.
            if (resized != bitmap) bitmap.recycle();
            return resized;
        }, callback);
    }

    /**
     * The path shape is checked first. The file name is the SHA-256 of the path, so one avatar
     * path always maps to one cache file and path characters never reach the file system.
     */
    private File avatarFile(String avatar) throws Exception {
        if (!avatar.matches("/api/avatars/[A-Za-z0-9_-]{1,100}/[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Foto de perfil inválida.");
        }
        return new File(avatarDir, hash(avatar) + ".jpg");
    }

    /**
     * Serves the avatar from the cache when present, otherwise downloads it with the stored token.
     * Both sources are capped at 300,000 bytes, and dimensions outside 1 to 8192 are rejected
     * after a bounds-only decode, before any pixels are allocated.
     */
    void avatar(String avatar, Callback<Bitmap> callback) {
        submitOn(artwork, () -> {
            File cached = avatarFile(avatar);
            byte[] data = cached.exists()
                    ? read(new FileInputStream(cached), 300_000)
                    : bytes("GET", avatar, null, prefs.getString("token", ""));
            if (data.length > 300_000) {
                throw new IllegalArgumentException("Foto de perfil muito grande.");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || bounds.outWidth > 8192 || bounds.outHeight > 8192) {
                throw new IllegalArgumentException("Foto de perfil inválida.");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // inSampleSize doubles until both sides are at most 512. For 2000x1500, 1 and 2 are
            // too large and 4 gives 500x375.
            while (bounds.outWidth / options.inSampleSize > 512
                    || bounds.outHeight / options.inSampleSize > 512) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) throw new IllegalArgumentException("Foto de perfil inválida.");
            // Only freshly downloaded data is cached. With 80 or more files, the oldest by
            // modification time are deleted until 60 remain; at exactly 80, the 20 oldest go and
            // the new file makes 61.
            if (!cached.exists()) try {
                File[] cachedFiles = avatarDir.listFiles();
                if (cachedFiles != null && cachedFiles.length >= 80) {
                    Arrays.sort(cachedFiles,
                            (first, second) -> Long.compare(first.lastModified(),
                                    second.lastModified()));
                    for (int i = 0; i < cachedFiles.length - 60; i++) {
                        cachedFiles[i].delete();
                    }
                }
                try (FileOutputStream output = new FileOutputStream(cached)) {
                    output.write(data);
                }
            } catch (Exception ignored) { /* best-effort cache */ }
            return bitmap;
        }, callback);
    }

    /**
     * With a token, profile's result is returned. A rejected token falls through to the
     * installation key when one exists, and other errors propagate. Without a key, an owned
     * library needs a Google sign-in; otherwise a new key is created. The key is exchanged without
     * a bearer, the returned user must match any owner, and the token, user and owner are stored.
     */
    private JSONObject ensureSharingNow(String profileName) throws Exception {
        if (connected()) {
            try {
                return profile();
            } catch (AuthRequired error) {
                // Without an installation key to fall back on, the authentication failure goes
                // back to the caller.
                if (prefs.getString("installationKey", "").isEmpty()) throw error;
            }
        }
        String key = prefs.getString("installationKey", "");
        if (key.isEmpty()) {
            if (!prefs.getString("owner", "").isEmpty()) {
                throw new AuthRequired("Conecte a conta Google usada neste celular para continuar.");
            }
            key = token();
            // commit writes synchronously and reports failure, so the key is on disk before the
            // server ever receives it.
            if (!prefs.edit().putString("installationKey", key).commit()) {
                throw new IllegalStateException("Não foi possível guardar seu perfil neste celular.");
            }
        }
        JSONObject body = new JSONObject();
        body.put("key", key);
        // An empty argument reuses the saved profile name, or a default name when none was saved.
        body.put("name", profileName.isEmpty()
                ? prefs.getString("profileName", "Leitor") : profileName);
        JSONObject response = new JSONObject(new String(bytes("POST", "/api/auth/installation",
                body, ""), StandardCharsets.UTF_8));
        JSONObject user = response.getJSONObject("user");
        String owner = prefs.getString("owner", "");
        if (!owner.isEmpty() && !owner.equals(user.getString("id"))) {
            throw new AuthRequired("Não foi possível confirmar o perfil deste celular.");
        }
        prefs.edit().putString("token", response.getString("token")).putString("user", user.toString())
                .putString("owner", user.getString("id")).apply();
        return user;
    }

    /**
     * The name is saved first, so later calls to ensureSharingNow("") that create or renew the
     * installation profile reuse it.
     */
    void createSharingProfile(String name, Callback<JSONObject> callback) {
        submit(() -> {
            prefs.edit().putString("profileName", name).apply();
            return ensureSharingNow(name);
        }, callback);
    }

    void refreshProfile(Callback<JSONObject> callback) {
        submit(() -> ensureSharingNow(""), callback);
    }

    /**
     * Only shelves owned by the current user are updated. Each takes its visibility and revision
     * from the server, and one missing on the server becomes private with revision 0. Shelves with
     * another owner or with no owner are skipped.
     */
    void refreshShelves(Callback<Boolean> callback) {
        submit(() -> {
            JSONObject user = ensureSharingNow("");
            JSONArray remote = request("GET", "/api/shelves", null).getJSONArray("shelves");
            Map<String, JSONObject> byId = new HashMap<>();
            for (int i = 0; i < remote.length(); i++) {
                JSONObject shelf = remote.getJSONObject(i);
                byId.put(shelf.getString("id"), shelf);
            }
            for (LibraryDb.Shelf local : db.shelves()) {
                if (!local.owner.equals(user.getString("id"))) continue;
                JSONObject matched = byId.get(local.id);
                if (matched == null) db.shelfRemote(local, "private", 0);
                else db.shelfRemote(local, matched.getString("visibility"),
                        matched.getInt("revision"));
            }
            return true;
        }, callback);
    }

    /**
     * Downsamples by powers of two until the image is at most 400x600, then scales it exactly into
     * 180x270 and encodes JPEG at quality 65. For 1600x2400, a sample size of 4 gives 400x600 and
     * scale 0.45 gives 180x270. It returns "" when there is no cover, the file cannot be decoded,
     * or the JPEG exceeds 65,000 bytes.
     */
    private String thumbnail(LibraryDb.Book book) throws Exception {
        if (book.cover.isEmpty()) return "";
        File source = new File(coverDir, book.cover);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) return "";
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > 400
                || bounds.outHeight / options.inSampleSize > 600) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (decoded == null) return "";
        try {
            float scale = Math.min(1, Math.min(180f / decoded.getWidth(),
                    270f / decoded.getHeight()));
            Bitmap resized = scale < 1 ? Bitmap.createScaledBitmap(decoded,
                    Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true) : decoded;
            if (resized != decoded) decoded.recycle();
            // From here on, decoded is the bitmap being compressed. The finally block recycles it,
            // and the original was already recycled above if a scaled copy replaced it.
            decoded = resized;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            decoded.compress(Bitmap.CompressFormat.JPEG, 65, output);
            if (output.size() > 65_000) return "";
            return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(),
                    Base64.NO_WRAP);
        } finally {
            decoded.recycle();
        }
    }

    /**
     * Refuses shelves owned by another profile. For a shelf never published (empty owner), the
     * base revision comes from the server listing when a shelf with the same id exists there. The
     * operation key is a hash of the id and local updated time, so retrying an unchanged shelf
     * sends the same key.
     */
    private JSONObject publishNow(String shelfId, JSONObject user) throws Exception {
        LibraryDb.Shelf local = db.shelf(shelfId);
        if (local == null) throw new IllegalStateException("Esta estante foi removida.");
        if (!local.owner.isEmpty() && !local.owner.equals(user.getString("id"))) {
            throw new IllegalStateException("Esta estante pertence a outro perfil.");
        }
        int baseRevision = local.revision;
        if (local.owner.isEmpty()) {
            JSONArray remote = request("GET", "/api/shelves", null).getJSONArray("shelves");
            for (int i = 0; i < remote.length(); i++) {
                JSONObject shelf = remote.getJSONObject(i);
                if (local.id.equals(shelf.optString("id"))) {
                    baseRevision = shelf.optInt("revision");
                }
            }
        }
        JSONObject body = new JSONObject();
        body.put("name", local.name);
        body.put("description", local.description);
        body.put("visibility", "public");
        body.put("baseRevision", baseRevision);
        body.put("operationKey", hash(local.id + ":" + local.updated));
        JSONArray books = new JSONArray();
        int coverBudget = 5 * 1024 * 1024;
        for (LibraryDb.Book book : db.shelfBooks(shelfId)) {
            JSONObject item = new JSONObject();
            item.put("id", book.id);
            item.put("title", book.title);
            item.put("author", book.author);
            item.put("category", book.category);
            item.put("status", book.status);
            // When reviewPublic is false, rating 0 and an empty review are sent instead of the
            // real values.
            item.put("rating", book.reviewPublic ? book.rating : 0);
            item.put("review", book.reviewPublic ? book.review : "");
            item.put("reviewPublic", book.reviewPublic);
            String cover = "";
            // A 65,000-byte thumbnail becomes about 86,690 characters as a data URL, so requiring
            // more than 90,000 left keeps any thumbnail within budget. For example, with 95,000
            // left a 60,000-character cover is added, 35,000 remain, and later books get "".
            if (coverBudget > 90_000) {
                try { cover = thumbnail(book); } catch (Exception ignored) { /* text-only share */ }
            }
            coverBudget -= cover.length();
            item.put("cover", cover);
            books.put(item);
        }
        body.put("books", books);
        // The full request body is limited to 23 MiB before anything is sent.
        if (body.toString().getBytes(StandardCharsets.UTF_8).length > 23 * 1024 * 1024) {
            throw new IllegalStateException("Esta estante está muito grande para compartilhar "
                    + "de uma vez. Divida os livros em mais estantes.");
        }
        JSONObject shelf = request("PUT", "/api/shelves/" + shelfId, body).getJSONObject("shelf");
        // Stores the new owner, the server revision, the local updated time that was published and
        // the server's updatedAt.
        db.shelfPublished(shelfId, user.getString("id"), shelf.getInt("revision"),
                local.updated, shelf.getLong("updatedAt"));
        return shelf;
    }

    void publishShelf(String shelfId, Callback<JSONObject> callback) {
        submit(() -> publishNow(shelfId, ensureSharingNow("")), callback);
    }

    /**
     * Checks the profile once, then republishes every public shelf marked dirty. The first failure
     * stops the loop, and the count reports shelves published.
     */
    void publishChanges(Callback<Integer> callback) {
        submit(() -> {
            JSONObject user = ensureSharingNow("");
            int updated = 0;
            for (LibraryDb.Shelf shelf : db.shelves()) {
                if (shelf.isPublic() && shelf.dirty) {
                    publishNow(shelf.id, user);
                    updated++;
                }
            }
            return updated;
        }, callback);
    }

    /**
     * A missing shelf counts as success. A shelf with no owner was never published, so only the
     * local record changes. Otherwise the server's privacy endpoint is called and its revision is
     * stored, or 0 when the response has no shelf.
     */
    void makePrivate(String shelfId, Callback<Boolean> callback) {
        submit(() -> {
            LibraryDb.Shelf local = db.shelf(shelfId);
            if (local == null) return true;
            if (!local.owner.isEmpty()) {
                ensureSharingNow("");
                JSONObject body = new JSONObject();
                body.put("visibility", "private");
                JSONObject shelf = request("PUT", "/api/shelves/" + shelfId + "/privacy", body)
                        .optJSONObject("shelf");
                db.shelfPrivate(shelfId, shelf == null ? 0 : shelf.optInt("revision"));
            } else {
                db.shelfPrivate(shelfId, 0);
            }
            return true;
        }, callback);
    }

    /**
     * The server deletion runs only for published shelves, and the local shelf is removed only
     * after it succeeds.
     */
    void removeShelf(String shelfId, Callback<Boolean> callback) {
        submit(() -> {
            LibraryDb.Shelf local = db.shelf(shelfId);
            if (local != null && !local.owner.isEmpty()) {
                ensureSharingNow("");
                request("DELETE", "/api/shelves/" + shelfId, new JSONObject());
            }
            db.removeShelf(shelfId);
            return true;
        }, callback);
    }

    /**
     * Each public shelf is made private in turn. A failure midway leaves the earlier shelves
     * private and the rest unchanged.
     */
    void hideAll(Callback<Boolean> callback) {
        submit(() -> {
            ensureSharingNow("");
            for (LibraryDb.Shelf shelf : db.shelves()) {
                if (shelf.isPublic()) {
                    JSONObject body = new JSONObject();
                    body.put("visibility", "private");
                    JSONObject remote = request("PUT", "/api/shelves/" + shelf.id + "/privacy", body)
                            .optJSONObject("shelf");
                    db.shelfPrivate(shelf.id, remote == null ? 0 : remote.optInt("revision"));
                }
            }
            return true;
        }, callback);
    }

    /**
     * Runs on the caller's thread rather than an executor, so it blocks and must not be called on
     * the main thread. Without a sharing credential or a cached user id it returns null without
     * any network call.
     */
    JSONObject notificationInvites() throws Exception {
        if (!sharingReady() || cachedUser().optString("id").isEmpty()) return null;
        ensureSharingNow("");
        return request("GET", "/api/friends", null);
    }

    JSONObject notificationRecommendations() throws Exception {
        if (!sharingReady() || cachedUser().optString("id").isEmpty()) return null;
        ensureSharingNow("");
        return request("GET", "/api/recommendations?tab=pending", null);
    }

    /**
     * Profile validation runs before the tab check, and tab must be pending, accepted or sent. The
     * cursor is added as a second query parameter.
     */
    void recommendations(String tab, String cursor,
            Callback<JSONObject> callback) {
        submit(() -> {
            ensureSharingNow("");
            if (!tab.matches("pending|accepted|sent")) {
                throw new IllegalArgumentException("Lista inválida.");
            }
            return request("GET", "/api/recommendations?tab=" + tab
                    + (cursor.isEmpty() ? "" : "&cursor="
                    + URLEncoder.encode(cursor, "UTF-8")), null);
        }, callback);
    }

    /**
     * Only finished books can be recommended, and only the basic fields plus a thumbnail are sent;
     * the cover is "" when thumbnail yields none.
     */
    void recommend(String bookId, String handle, Callback<JSONObject> callback) {
        submit(() -> {
            LibraryDb.Book book = db.book(bookId);
            if (book == null || !"finished".equals(book.status)) {
                throw new IllegalArgumentException("Marque o livro como concluído antes de sugerir.");
            }
            ensureSharingNow("");
            JSONObject payload = new JSONObject();
            payload.put("id", book.id);
            payload.put("title", book.title);
            payload.put("author", book.author);
            payload.put("category", book.category);
            payload.put("status", "finished");
            payload.put("cover", thumbnail(book));
            JSONObject body = new JSONObject();
            body.put("handle", handle);
            body.put("book", payload);
            return request("POST", "/api/recommendations", body);
        }, callback);
    }

    /**
     * Both id and action are checked against strict patterns before they become path segments.
     */
    void recommendationAction(String id, String action, Callback<JSONObject> callback) {
        submit(() -> {
            ensureSharingNow("");
            if (!id.matches("[A-Za-z0-9_-]{1,100}")
                    || !action.matches("accept|decline|remove")) {
                throw new IllegalArgumentException("Sugestão inválida.");
            }
            return request("POST", "/api/recommendations/" + id + "/" + action,
                    new JSONObject());
        }, callback);
    }

    /**
     * Only the recommendation cover path shape is accepted, and it is fetched with the stored
     * token.
     */
    void recommendationCover(String cover, Callback<Bitmap> callback) {
        submitOn(artwork, () -> {
            if (!cover.matches("/api/recommendations/[A-Za-z0-9_-]{1,100}/cover")) {
                throw new IllegalArgumentException("Capa inválida.");
            }
            return CoverCatalog.decode(bytes("GET", cover, null,
                    prefs.getString("token", "")));
        }, callback);
    }

    void friends(Callback<JSONObject> callback) {
        submit(() -> {
            ensureSharingNow("");
            return request("GET", "/api/friends", null);
        }, callback);
    }

    /**
     * The handle travels in the JSON body, and action is appended to the path.
     */
    void friendAction(String handle, String action, Callback<JSONObject> callback) {
        submit(() -> {
            ensureSharingNow("");
            JSONObject body = new JSONObject();
            body.put("handle", handle);
            return request("POST", "/api/friends/" + action, body);
        }, callback);
    }

    /**
     * closed is set first, so results already posted are dropped. shutdownNow then interrupts
     * running tasks and rejects new ones, so the client cannot be used again.
     */
    void close() {
        closed = true;
        worker.shutdownNow();
        artwork.shutdownNow();
    }
}
