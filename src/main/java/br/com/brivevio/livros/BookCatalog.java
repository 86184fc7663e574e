/*
 * Looks up book metadata for a title, author or ISBN query, and for text read from a book cover.
 * It also downloads cover images. `suggest` and `identify` run on the `searches` pool: they first
 * check bundled hints and a history persisted to the cache directory, then fan out to a backend
 * gateway, Google Books and Open Library on the `lookups` pool. Results are ranked, deduplicated
 * to at most eight and posted to the main thread through `Callback`. Each task owns a `Scope` that
 * tracks its open connections, so cancelling the returned `Future` aborts in-flight reads.
 * `close()` stops all pools and suppresses any callback not yet run.
 */
package br.com.brivevio.livros;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the categorizer, three thread pools, an in-memory result cache and a persisted history;
 * both maps are guarded by synchronizing on the map itself.
 */
final class BookCatalog {
    /**
     * Base for gateway requests and relative cover paths; `allowed` also accepts its host, taken
     * with `substring(8)`, which drops the eight-character scheme prefix.
     */
    private static final String API = "https://catalog-api.example";
    /**
     * Sent as the User-Agent header on every HTTP request made by `download`.
     */
    private static final String INSTITUTIONAL = "VLOLivros/2.9.0 Android (https://livros.example/)";
    private final Context context;
    private final BookCategories categories;
    /**
     * Runs the top-level `suggest` and `identify` tasks, two at a time; these tasks block while
     * waiting on `lookups`, so keeping them in a separate pool means a waiting search never
     * occupies a thread a lookup needs.
     */
    private final ExecutorService searches = Executors.newFixedThreadPool(2);
    /**
     * Runs cover downloads only, so image fetches never queue behind searches.
     */
    private final ExecutorService pictures = Executors.newFixedThreadPool(2);
    /**
     * Runs the per-source network calls submitted from inside search tasks, up to four at once.
     */
    private final ExecutorService lookups = Executors.newFixedThreadPool(4);
    /**
     * Every callback is posted through this handler, so callers always receive results on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by mode, normalized query and normalized author; insertion-ordered, and `get` does not
     * reorder it, so the first key is always the oldest inserted entry.
     */
    private final LinkedHashMap<String, ArrayList<Info>> cache = new LinkedHashMap<>();
    /**
     * The history is written through AtomicFile, so a crash mid-write leaves the previous file
     * intact.
     */
    private final AtomicFile historyFile;
    /**
     * Maps `identity(book)` to a book with an expiry; insertion order doubles as age for trimming.
     */
    private final LinkedHashMap<String, Remembered> history = new LinkedHashMap<>();
    /**
     * Read and set only while holding the `history` lock, so loading from disk happens once per
     * instance.
     */
    private boolean historyLoaded;
    /**
     * Volatile because worker threads and the main thread both read it after `close()` sets it.
     */
    private volatile boolean closed;

    /**
     * Fails with IllegalStateException when the categories asset cannot be read or parsed, so no
     * instance exists without working categories.
     */
    BookCatalog(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived pools do not
        // hold a shorter-lived context.
        this.context = context.getApplicationContext();
        categories = loadCategories();
        historyFile = new AtomicFile(new File(this.context.getCacheDir(), "book-catalog-v1.json"));
    }

    /**
     * Treats implausible page counts as unknown: 250 stays 250, while -3, 0 and 200000 all become
     * 0, which `detail()` omits.
     */
    private static int pages(int value) {
        return value <= 0 || value > 100000 ? 0 : value;
    }

    /**
     * Keeps only elements that are actually strings, so numbers and nulls are dropped; a null
     * array yields an empty array.
     */
    private static String[] strings(JSONArray array) {
        ArrayList<String> values = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                if (array.opt(index) instanceof String) values.add(array.optString(index));
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * Builds every rule from the bundled JSON, read with a 300000-byte cap. A missing `name` or
     * `priority` makes `getString`/`getInt` throw, and any failure is rethrown wrapped. The `all`
     * key is an array of string arrays; when it is absent there are zero groups, and a group that
     * is not an array becomes an empty array.
     */
    private BookCategories loadCategories() {
        try {
            JSONArray source = new JSONObject(new String(read(context.getAssets().open("book-categories.json"),
                    300000, new Scope()), "UTF-8")).getJSONArray("rules");
            BookCategories.Rule[] rules = new BookCategories.Rule[source.length()];
            for (int index = 0; index < source.length(); index++) {
                JSONObject rule = source.getJSONObject(index);
                JSONArray groups = rule.optJSONArray("all");
                String[][] all = new String[groups == null ? 0 : groups.length()][];
                for (int group = 0; group < all.length; group++) all[group] = strings(groups.optJSONArray(group));
                rules[index] = new BookCategories.Rule(rule.getString("name"), rule.getInt("priority"),
                        strings(rule.optJSONArray("terms")), all, strings(rule.optJSONArray("exclude")));
            }
            return new BookCategories(rules);
        } catch (Exception exception) {
            throw new IllegalStateException("Não foi possível carregar as categorias.", exception);
        }
    }

    String[] categoryNames() {
        return categories.names();
    }

    /**
     * The parameter shadows the field, hence `this.categories`; the main category goes first when
     * present, followed by every string subject.
     */
    private String category(JSONArray categories, String main) {
        ArrayList<String> values = new ArrayList<>();
        if (main != null && !main.isEmpty()) values.add(main);
        for (String value : strings(categories)) values.add(value);
        return this.categories.classify(values.toArray(new String[0]));
    }

    /**
     * Returns a category only for an unambiguous exact match. Titles must be equal after `plain`;
     * when an author is given, it must be equal too. Without an author, all title matches must
     * share one non-empty author: two "Dom Casmurro" entries by different authors give "". Among
     * the matches, the first non-empty category wins, and a later one replaces it only when the
     * current one is broad and the later one is not.
     */
    static String identifiedCategory(ArrayList<Info> results, String title, String author) {
        String wantedTitle = plain(title);
        String wantedAuthor = plain(author);
        ArrayList<Info> exact = new ArrayList<>();
        HashSet<String> authors = new HashSet<>();
        for (Info result : results) {
            if (!plain(result.title).equals(wantedTitle)) continue;
            String resultAuthor = plain(result.author);
            if (!wantedAuthor.isEmpty() && !resultAuthor.equals(wantedAuthor)) continue;
            exact.add(result);
            authors.add(resultAuthor);
        }
        // `&&` binds tighter than `||`: the method gives up when nothing matched, or when no
        // author was given and the matching authors are not exactly one non-empty name.
        if (exact.isEmpty() || wantedAuthor.isEmpty() && (authors.size() != 1 || authors.contains(""))) return "";
        String selected = "";
        for (Info result : exact) {
            String value = BookCategories.clean(result.category);
            if (!value.isEmpty() && (selected.isEmpty() || BookCategories.broad(selected)
                    && !BookCategories.broad(result.category))) selected = value;
        }
        return selected;
    }

    /**
     * Form encoding, so spaces become `+` and accented letters become UTF-8 percent escapes.
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Decomposes accents, strips the combining marks, lowercases with the root locale so results
     * do not vary by device language, and collapses each run of other characters into one space.
     * "São Paulo!" becomes "sao paulo".
     */
    static String plain(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Trims before cutting, so leading spaces do not use up the limit; null becomes "".
     */
    private static String clip(String value, int max) {
        if (value == null) return "";
        String text = value.trim();
        return text.substring(0, Math.min(text.length(), max));
    }

    /**
     * Skips non-string entries and joins the rest with ", "; a null or empty array gives "".
     */
    private static String join(JSONArray values) {
        ArrayList<String> output = new ArrayList<>();
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                Object value = values.opt(index);
                if (value instanceof String) output.add((String) value);
            }
        }
        return String.join(", ", output);
    }

    private static boolean isbn(String value) {
        return CoverText.validIsbn(CatalogQuery.isbn(value));
    }

    /**
     * Builds an Open Library query. An ISBN is passed through with hyphens and spaces removed.
     * Otherwise the text is normalized, the listed Portuguese stop words are dropped, at most 12
     * words are kept and the last one gets `*`. "O Nome da Rosa" gives "nome rosa*". Text made
     * only of stop words gives "".
     */
    static String openQuery(String value) {
        if (isbn(value)) return value.replaceAll("[-\\s]", "");
        String[] parts = plain(value).split(" ");
        ArrayList<String> words = new ArrayList<>();
        for (String part : parts) {
            // The stop-word list is padded with spaces and the word is wrapped in spaces, so only
            // whole words match; "d" or "ema" is not removed.
            if (part.isEmpty()
                    || " a o as os um uma de do da dos das e em no na nos nas para por com ".contains(" " + part + " ")) continue;
            if (words.size() < 12) words.add(part);
        }
        if (words.isEmpty()) return "";
        // Prefix search on the last word
        int last = words.size() - 1;
        words.set(last, words.get(last) + "*");
        return String.join(" ", words);
    }

    /**
     * An ISBN query matches only the same `isbnKey`. Otherwise a book matches when its title, or
     * title plus subtitle, gets a positive relevance score for the query.
     */
    private static boolean matches(Info result, String query) {
        if (isbn(query)) return CatalogQuery.isbnKey(result.isbn).equals(CatalogQuery.isbnKey(query));
        int score = BookSearch.relevance(result.title, result.author, query);
        if (!result.subtitle.isEmpty()) {
            score = Math.max(score, BookSearch.relevance(result.title + " " + result.subtitle,
                    result.author, query));
        }
        return score > 0;
    }

    /**
     * Every downloaded URL passes through here, including each redirect hop. It must be https, on
     * the default port or 443, with no user info, and on one of the listed hosts. The leading dot
     * in `.archive.org` means only real subdomains qualify, not any host merely ending in those
     * letters.
     */
    private static boolean allowed(URL url) {
        String host = url.getHost();
        return "https".equals(url.getProtocol()) && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443)
                && ("www.googleapis.com".equals(host)
                || "openlibrary.org".equals(host)
                || "covers.openlibrary.org".equals(host)
                || "archive.org".equals(host)
                || host.endsWith(".archive.org")
                || "books.google.com".equals(host)
                || "books.google.com.br".equals(host)
                || "books.googleusercontent.com".equals(host)
                || API.substring(8).equals(host));
    }

    /**
     * A null stream fails at once. The stream is always closed, even when the read fails.
     */
    private byte[] read(InputStream input, int max, Scope scope) throws Exception {
        if (input == null) throw new IllegalStateException();
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int size;
            while ((size = input.read(buffer)) != -1) {
                // Checked between chunks only; a read already blocked is ended by
                // `Scope.disconnect` closing the connection.
                if (scope.cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
                // Reaching exactly `max` bytes is allowed. With max 100000, twelve 8192-byte
                // chunks give 98304 bytes; a thirteenth full chunk would make 106496, so it
                // throws.
                if (output.size() + size > max) throw new IllegalArgumentException();
                output.write(buffer, 0, size);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    private byte[] download(String raw, int max, Scope scope) throws Exception {
        if (raw.startsWith("asset://catalog/")) return read(context.getAssets().open(raw.substring(8)), max, scope);
        URL current = new URL(raw);
        // Redirects are followed by hand so every hop is checked against the allowed hosts
        for (int redirect = 0; redirect < 5; redirect++) {
            if (!allowed(current)) throw new IllegalArgumentException();
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(11000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", INSTITUTIONAL);
            // Registering lets `Scope.cancel` disconnect this connection from another thread; if
            // the scope is already cancelled, this throws and no request is made.
            scope.add(connection);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status <= 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IllegalStateException();
                    // Resolves a relative Location against the current URL; the next iteration
                    // checks the result with `allowed` before connecting.
                    current = new URL(current, location);
                    continue;
                }
                if (status != 200) throw new IllegalStateException();
                return read(connection.getInputStream(), max, scope);
            } finally {
                // Runs on both redirect and success; the body has already been copied into memory
                // by `read`, so disconnecting here loses nothing.
                scope.remove(connection);
                connection.disconnect();
            }
        }
        throw new IllegalStateException();
    }

    private JSONObject json(String url, Scope scope) throws Exception {
        // Caps JSON responses at 1 MiB (1048576 bytes) and decodes them as UTF-8.
        return new JSONObject(new String(download(url, 1048576, scope), "UTF-8"));
    }

    /**
     * Parses the flat form shared by gateway responses and the saved history, clipping text to
     * fixed lengths. The cover is kept only if it is a gateway-relative path (then prefixed with
     * `API`), a bundled asset named by 10 to 13 digits, or an absolute URL that `allowed` accepts;
     * otherwise it stays "". A malformed URL is ignored.
     */
    private Info fromJson(JSONObject item) {
        Info result = new Info();
        result.key = item.optString("key");
        result.title = clip(item.optString("title"), 220);
        result.subtitle = clip(item.optString("subtitle"), 180);
        result.author = clip(item.optString("author"), 180);
        result.total = pages(item.optInt("total"));
        result.category = BookCategories.clean(item.optString("category"));
        result.publisher = clip(item.optString("publisher"), 120);
        result.publishedDate = clip(item.optString("publishedDate"), 40);
        result.isbn = clip(item.optString("isbn"), 20);
        result.edition = item.optBoolean("edition");
        result.provider = item.optString("provider");
        String cover = item.optString("cover");
        if (cover.startsWith("/assets/catalog/") || cover.startsWith("/api/covers/catalog?")) {
            result.cover = API + cover;
        } else if (cover.matches("asset://catalog/[0-9]{10,13}\\.jpg")) {
            result.cover = cover;
        } else {
            try { if (allowed(new URL(cover))) result.cover = cover; } catch (Exception ignored) {}
        }
        return result;
    }

    private ArrayList<Info> local(String query, Scope scope) throws Exception {
        return local(query, scope, "title");
    }

    /**
     * Parses the bundled hints asset again on every call (capped at 100000 bytes) and turns each
     * entry into an `Info`. In author mode, entries are filtered by author; in any other mode, by
     * `matches`.
     */
    private ArrayList<Info> local(String query, Scope scope, String mode) throws Exception {
        byte[] bytes = read(context.getAssets().open("catalog-hints.json"), 100000, scope);
        JSONArray items = new JSONArray(new String(bytes, "UTF-8"));
        ArrayList<Info> output = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            Info result = new Info();
            // Hints with a Google id get the same `g-` key shape `google()` produces, which lets
            // `coverImage` add Google cover URLs for them.
            result.key = item.optString("googleId").isEmpty()
                    ? "h-" + item.optString("isbn") : "g-" + item.optString("googleId");
            result.title = item.optString("title");
            result.subtitle = item.optString("subtitle");
            result.author = item.optString("author");
            result.total = pages(item.optInt("total"));
            result.category = BookCategories.clean(item.optString("category"));
            result.publisher = item.optString("publisher");
            result.publishedDate = item.optString("publishedDate");
            result.isbn = item.optString("isbn");
            result.edition = true;
            result.provider = item.optString("googleId").isEmpty() ? "Catálogo verificado" : "Google Books";
            result.cover = "asset://" + item.optString("localCover");
            if ("author".equals(mode)
                    ? CatalogQuery.author(result.author, query) : matches(result, query))
                output.add(result);
        }
        return output;
    }

    /**
     * The `isbn:` prefix keeps ISBN identities apart from provider keys, so the same ISBN from two
     * providers collapses to one entry.
     */
    private static String identity(Info result) {
        return result.isbn.isEmpty() ? result.key : "isbn:" + result.isbn;
    }

    /**
     * Callers hold the `history` lock. The flag is set before reading, so a missing or corrupt
     * file on first use is not retried on every call. Only the last 120 saved entries are
     * considered, and expired entries or ones without a title or key are skipped. An exception
     * stops loading but keeps the entries already added.
     */
    private void loadHistory() {
        if (historyLoaded) return;
        historyLoaded = true;
        long now = System.currentTimeMillis();
        try {
            JSONArray saved = new JSONArray(new String(read(historyFile.openRead(), 1000000, new Scope()), "UTF-8"));
            // With 150 saved entries the loop starts at index 30, keeping the newest 120 in file
            // order.
            for (int index = Math.max(0, saved.length() - 120); index < saved.length(); index++) {
                JSONObject item = saved.getJSONObject(index);
                Info book = fromJson(item);
                long until = item.optLong("cachedUntil");
                if (until > now && !book.title.isEmpty() && !book.key.isEmpty())
                    history.put(identity(book), new Remembered(book, until));
            }
        } catch (Exception ignored) {}
    }

    private ArrayList<Info> remembered(String query) {
        return remembered(query, "title");
    }

    /**
     * Returns the stored `Info` objects themselves, so later changes such as `unique` borrowing a
     * category also affect the history entries.
     */
    private ArrayList<Info> remembered(String query, String mode) {
        synchronized (history) {
            loadHistory();
            ArrayList<Info> output = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Remembered saved : history.values()) {
                if (saved.until > now && ("author".equals(mode)
                        ? CatalogQuery.author(saved.book.author, query) : matches(saved.book, query)))
                    output.add(saved.book);
            }
            return output;
        }
    }

    /**
     * Refreshes the expiry of each given book, trims the history to 120 entries and rewrites the
     * whole file. A failed write is rolled back through `failWrite`, and the in-memory history is
     * kept.
     */
    private void remember(ArrayList<Info> values) {
        synchronized (history) {
            loadHistory();
            // Kept for seven days
            long until = System.currentTimeMillis() + 604800000L;
            for (Info value : values) {
                // Removing before putting moves an existing key to the end of insertion order, so
                // a refreshed book counts as newest when trimming.
                history.remove(identity(value));
                history.put(identity(value), new Remembered(value, until));
            }
            while (history.size() > 120) history.remove(history.keySet().iterator().next());
            FileOutputStream output = null;
            try {
                JSONArray items = new JSONArray();
                for (Remembered saved : history.values()) {
                    Info value = saved.book;
                    JSONObject item = new JSONObject();
                    item.put("key", value.key);
                    item.put("title", value.title);
                    item.put("subtitle", value.subtitle);
                    item.put("author", value.author);
                    item.put("category", value.category);
                    item.put("publisher", value.publisher);
                    item.put("publishedDate", value.publishedDate);
                    item.put("isbn", value.isbn);
                    item.put("cover", value.cover);
                    item.put("provider", value.provider);
                    item.put("total", value.total);
                    item.put("edition", value.edition);
                    item.put("cachedUntil", saved.until);
                    items.put(item);
                }
                // AtomicFile writes a separate file and swaps it in only at `finishWrite`, so a
                // reader never sees half a history.
                output = historyFile.startWrite();
                output.write(items.toString().getBytes("UTF-8"));
                historyFile.finishWrite(output);
            } catch (Exception ignored) {
                if (output != null) historyFile.failWrite(output);
            }
        }
    }

    private ArrayList<Info> gateway(String query, Scope scope) throws Exception {
        return gateway(query, "", "title", scope);
    }

    /**
     * Asks the gateway for suggestions, passing the query, author and mode. A missing `books`
     * array gives an empty list. Entries with no title, or that fail the mode's match, are
     * dropped.
     */
    private ArrayList<Info> gateway(String query, String author, String mode, Scope scope) throws Exception {
        JSONObject payload = json(API + "/api/catalog/suggestions?q=" + enc(query)
                + "&author=" + enc(author) + "&mode=" + enc(mode), scope);
        JSONArray books = payload.optJSONArray("books");
        ArrayList<Info> output = new ArrayList<>();
        if (books == null) return output;
        for (int index = 0; index < books.length(); index++) {
            JSONObject item = books.optJSONObject(index);
            if (item == null) continue;
            Info result = fromJson(item);
            if (result.title.isEmpty()
                    || !("author".equals(mode)
                    ? CatalogQuery.author(result.author, query) : matches(result, query))) continue;
            output.add(result);
        }
        return output;
    }

    private ArrayList<Info> google(String query, Scope scope) throws Exception {
        return google(query, "", "title", scope);
    }

    /**
     * The Google query is `isbn:` plus the digits for an ISBN, `inauthor:` for author mode, or
     * else the text with the author appended. At most 16 volumes are requested.
     */
    private ArrayList<Info> google(String query, String author, String mode, Scope scope) throws Exception {
        String search = isbn(query) ? "isbn:" + CatalogQuery.isbn(query)
                : "author".equals(mode) ? "inauthor:" + query
                : query + (author.isEmpty() ? "" : " " + author);
        JSONObject payload = json("https://www.googleapis.com/books/v1/volumes?q=" + enc(search)
                + "&maxResults=16&printType=books&orderBy=relevance", scope);
        JSONArray items = payload.optJSONArray("items");
        ArrayList<Info> output = new ArrayList<>();
        if (items == null) return output;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            JSONObject volume = item.optJSONObject("volumeInfo");
            String id = item.optString("id");
            // The id becomes part of the key and of a cover URL, so only 1 to 60 letters, digits,
            // underscores or hyphens are accepted; `coverImage` matches the same pattern.
            if (volume == null || !id.matches("[A-Za-z0-9_-]{1,60}")) continue;
            Info result = new Info();
            result.key = "g-" + id;
            result.title = clip(volume.optString("title"), 220);
            result.subtitle = clip(volume.optString("subtitle"), 180);
            result.author = clip(join(volume.optJSONArray("authors")), 180);
            result.total = pages(volume.optInt("pageCount"));
            result.category = category(volume.optJSONArray("categories"),
                    volume.optString("mainCategory"));
            result.publisher = clip(volume.optString("publisher"), 120);
            result.publishedDate = clip(volume.optString("publishedDate"), 40);
            result.provider = "Google Books";
            result.edition = true;
            JSONArray identifiers = volume.optJSONArray("industryIdentifiers");
            if (identifiers != null) {
                for (int identifierIndex = 0; identifierIndex < identifiers.length(); identifierIndex++) {
                    JSONObject identifier = identifiers.optJSONObject(identifierIndex);
                    if (identifier == null) continue;
                    String raw = identifier.optString("identifier").replaceAll("[-\\s]", "");
                    // ISBN-13 wins over ISBN-10
                    if (isbn(raw) && (result.isbn.isEmpty() || raw.length() == 13)) result.isbn = raw;
                }
            }
            // The cover URL is built from the id rather than copied from the response, so it
            // always points at an allowed host.
            if (volume.optJSONObject("imageLinks") != null) {
                result.cover = "https://books.google.com/books/content?id=" + id
                        + "&printsec=frontcover&img=1&zoom=1&source=gbs_api";
            }
            if (!result.title.isEmpty()
                    && ("author".equals(mode)
                    ? CatalogQuery.author(result.author, query) : matches(result, query))) output.add(result);
        }
        return output;
    }

    private ArrayList<Info> open(String query, Scope scope) throws Exception {
        return open(query, "", "title", scope);
    }

    /**
     * In author mode, the query goes to `author=` unchanged. Otherwise `q=` carries
     * `openQuery(query)`, and an author adds an `author=` filter. Each work's first edition with a
     * valid key and a title supplies the title, cover, ISBN and `edition = true`. At most 24 works
     * are requested.
     */
    private ArrayList<Info> open(String query, String author, String mode, Scope scope) throws Exception {
        JSONObject payload = json("https://openlibrary.org/search.json?"
                + ("author".equals(mode) ? "author=" : "q=")
                + enc("author".equals(mode) ? query : openQuery(query))
                + (author.isEmpty() || "author".equals(mode)
                ? "" : "&author=" + enc(author))
                + "&lang=pt&limit=24&fields=key,title,author_name,cover_i,subject,editions,editions.key,editions.title,editions.isbn",
                scope);
        JSONArray items = payload.optJSONArray("docs");
        ArrayList<Info> output = new ArrayList<>();
        if (items == null) return output;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            // Keys arrive with a `/works/` prefix; removing it lets the `OL...W` check and the
            // `o-` key work on the bare id.
            String workKey = item.optString("key").replaceFirst("^/works/", "");
            if (!workKey.matches("OL[0-9]+W")) continue;
            Info result = new Info();
            result.key = "o-" + workKey;
            result.title = clip(item.optString("title"), 220);
            result.subtitle = clip(item.optString("subtitle"), 180);
            result.author = clip(join(item.optJSONArray("author_name")), 180);
            result.category = category(item.optJSONArray("subject"), "");
            result.provider = "Open Library";
            long coverId = item.optLong("cover_i");
            // Zero or missing `cover_i` leaves the work without a cover.
            if (coverId > 0L) result.cover = "https://covers.openlibrary.org/b/id/"
                    + coverId + "-L.jpg?default=false";
            // The work's own title and cover are saved so they can be restored if the edition is
            // rejected below.
            String workTitle = result.title;
            String workCover = result.cover;
            JSONObject editions = item.optJSONObject("editions");
            JSONArray docs = editions == null ? null : editions.optJSONArray("docs");
            if (docs != null) {
                for (int editionIndex = 0; editionIndex < docs.length(); editionIndex++) {
                    JSONObject edition = docs.optJSONObject(editionIndex);
                    if (edition == null) continue;
                    String key = edition.optString("key").replaceFirst("^/books/", "");
                    if (key.matches("OL[0-9]+M") && !edition.optString("title").isEmpty()) {
                        result.title = clip(edition.optString("title"), 220);
                        result.cover = "https://covers.openlibrary.org/b/olid/"
                                + key + "-L.jpg?default=false";
                        result.edition = true;
                        for (String isbn : strings(edition.optJSONArray("isbn"))) {
                            if (CoverText.validIsbn(isbn)) {
                                result.isbn = isbn.replaceAll("[-\\s]", "");
                                break;
                            }
                        }
                        // Stops at the first usable edition even when it has no valid ISBN.
                        break;
                    }
                }
            }
            // Fall back to the work when the edition no longer matches the query
            if (!"author".equals(mode) && !matches(result, query)) {
                result.title = workTitle;
                result.cover = workCover;
                result.edition = false;
                // The edition's ISBN would describe a different book than the restored work, so it
                // is cleared.
                result.isbn = "";
            }
            if (!result.title.isEmpty()
                    && ("author".equals(mode)
                    ? CatalogQuery.author(result.author, query) : matches(result, query))) output.add(result);
        }
        return output;
    }

    /**
     * Changes the given books in place, and they may also be held by the cache or history. A broad
     * category is replaced by a specific one from another entry with the same ISBN, or with a
     * non-empty author and the same normalized title and author. The list is then deduplicated by
     * identity, keeping the first occurrence and at most 8 books.
     */
    private ArrayList<Info> unique(ArrayList<Info> source) {
        // Borrow a more specific category from a matching book
        for (Info result : source) {
            if (!BookCategories.broad(result.category)) continue;
            for (Info candidate : source) {
                if (BookCategories.broad(candidate.category)) continue;
                // `||` binds loosest: the books share an ISBN, or the author is non-empty and both
                // title and author match.
                if ((!result.isbn.isEmpty() && result.isbn.equals(candidate.isbn))
                        || !result.author.isEmpty() && plain(result.title).equals(plain(candidate.title))
                        && plain(result.author).equals(plain(candidate.author))) {
                    result.category = candidate.category;
                    break;
                }
            }
        }
        ArrayList<Info> output = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (Info book : source) {
            String id = book.isbn.isEmpty() ? book.key : "isbn:" + book.isbn;
            if (seen.add(id)) output.add(book);
            if (output.size() == 8) break;
        }
        return output;
    }

    /**
     * With an ISBN query, an exact ISBN scores 300 and every other book scores 20; otherwise the
     * score is the better of title-only and title-plus-subtitle relevance.
     */
    private int relevance(Info book, String query) {
        if (isbn(query)) return book.isbn.equals(query.replaceAll("[-\\s]", "")) ? 300 : 20;
        return Math.max(BookSearch.relevance(book.title, book.author, query),
                BookSearch.relevance(book.title + " " + book.subtitle, book.author, query));
    }

    /**
     * Sorts the given list in place by descending relevance; on a tie, specific editions come
     * before works because `Boolean.compare(right, left)` puts true first. `unique` then keeps the
     * first of each duplicate, so the order decides which copy survives.
     */
    private ArrayList<Info> ranked(ArrayList<Info> list, String query) {
        list.sort((left, right) -> {
            int byScore = Integer.compare(relevance(right, query), relevance(left, query));
            return byScore == 0 ? Boolean.compare(right.edition, left.edition) : byScore;
        });
        return unique(list);
    }

    /**
     * Checked both before posting and on the main thread, because cancellation or `close()` can
     * happen between the two.
     */
    private void deliver(Scope scope, Callback<ArrayList<Info>> callback, ArrayList<Info> value) {
        if (scope.cancelled || closed) return;
        main.post(() -> { if (!scope.cancelled && !closed) callback.success(value); });
    }

    Future<?> suggest(String query, Callback<ArrayList<Info>> callback) {
        return suggest(query, "", "title", callback);
    }

    /**
     * Keeps books that pass the mode's match and, when an author is given, whose author also
     * matches it; the rest are then ranked.
     */
    private ArrayList<Info> ranked(ArrayList<Info> source, String query, String author, String mode) {
        ArrayList<Info> filtered = new ArrayList<>();
        for (Info book : source) {
            if (("author".equals(mode)
                    ? CatalogQuery.author(book.author, query) : matches(book, query))
                    && (author.isEmpty() || CatalogQuery.author(book.author, author))) filtered.add(book);
        }
        return ranked(filtered, query);
    }

    /**
     * Delivers in stages: cached results, then local hints and history, then partial and final
     * network results. The callback can therefore get `success` several times for one call, or
     * `failure` once when no lookup answered and nothing ranks.
     */
    Future<?> suggest(String query, String author, String mode,
                      Callback<ArrayList<Info>> callback) {
        Scope scope = new Scope();
        FutureTask<Void> task = new FutureTask<Void>(() -> {
            // Built from normalized text, so "Dom Casmurro" and "dom  casmurro!" share a cache
            // entry.
            String key = mode + "|" + plain(query) + "|" + plain(author);
            ArrayList<Info> cached;
            synchronized (cache) { cached = cache.get(key); }
            // A cache hit returns at once with a fresh list, so a caller changing the list does
            // not change the cached one.
            if (cached != null) { deliver(scope, callback, new ArrayList<>(cached)); return; }

            ArrayList<Info> found = new ArrayList<>();
            try { found.addAll(local(query, scope, mode)); } catch (Exception ignored) {}
            // True only in title mode, when a local hint's title, title plus subtitle, or ISBN
            // equals the query exactly.
            boolean exact = !"author".equals(mode) && found.stream().anyMatch(book ->
                    plain(book.title).equals(plain(query))
                    || plain(book.title + " " + book.subtitle).equals(plain(query))
                    || isbn(query) && book.isbn.equals(CatalogQuery.isbn(query)));
            found.addAll(remembered(query, mode));
            if (!found.isEmpty()) deliver(scope, callback, ranked(found, query, author, mode));
            // Equivalent to `author.isEmpty() && exact`: an exact local match skips the network
            // entirely, and such results are neither cached nor remembered.
            if (!author.isEmpty() ? false : exact) return;

            ExecutorCompletionService<ArrayList<Info>> completion =
                    new ExecutorCompletionService<>(lookups);
            ArrayList<Future<ArrayList<Info>>> futures = new ArrayList<>();
            futures.add(completion.submit(() -> gateway(query, author, mode, scope)));
            long started = System.nanoTime();
            long deadline = started + TimeUnit.SECONDS.toNanos(18);
            // Counts lookups submitted but not yet taken from the completion service; it rises by
            // two when the fallback sources start.
            int pending = futures.size();
            // Set once any lookup returns without throwing, even with an empty list; it decides
            // between caching and reporting failure.
            boolean successful = false;
            boolean attempted = false;
            long firstResult = 0L;
            try {
                while (!scope.cancelled) {
                    long now = System.nanoTime();
                    if (now >= deadline) break;
                    // Waits at most 150 ms, so the 1.4 s fallback timer, the 500 ms cutoff and the
                    // 18 s deadline are re-checked even when nothing completes.
                    Future<ArrayList<Info>> done = completion.poll(150, TimeUnit.MILLISECONDS);
                    if (done != null) {
                        pending--;
                        try { found.addAll(done.get()); successful = true; }
                        catch (Exception ignored) {}
                    }
                    // Re-ranks everything found so far, including local and history results, on
                    // every pass.
                    ArrayList<Info> partial = ranked(found, query, author, mode);
                    // Query Google Books and Open Library when the gateway gives nothing in time
                    if (partial.isEmpty() && !attempted && (pending == 0
                            || now - started >= TimeUnit.MILLISECONDS.toNanos(1400))) {
                        attempted = true;
                        futures.add(completion.submit(() -> google(query, author, mode, scope)));
                        futures.add(completion.submit(() -> open(query, author, mode, scope)));
                        pending += 2;
                    }
                    // Once anything ranks, the search stops when all lookups are done, or 500 ms
                    // after a lookup first answered, so a slow source cannot hold back an answer
                    // already shown.
                    if (!partial.isEmpty()) {
                        // Posts only on passes where a lookup finished, so an unchanged list is
                        // not re-sent every 150 ms.
                        if (done != null) deliver(scope, callback, partial);
                        if (firstResult == 0L && successful) firstResult = now;
                        if (pending == 0 || firstResult != 0L
                                && now - firstResult > TimeUnit.MILLISECONDS.toNanos(500))
                            break;
                    }
                    // Ends the search when nothing ranks and all three sources have finished.
                    if (pending == 0 && attempted) break;
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag for the pool and marks the scope cancelled, so the
                // steps below deliver nothing.
                Thread.currentThread().interrupt();
                scope.cancel();
            } finally {
                // Interrupts any lookups still running, and `disconnect` aborts reads they may be
                // blocked in.
                for (Future<ArrayList<Info>> item : futures) item.cancel(true);
                scope.disconnect();
            }
            if (scope.cancelled || closed) return;
            ArrayList<Info> output = ranked(found, query, author, mode);
            // Failure is reported only when every lookup threw or none finished, and nothing
            // ranks; a source that answered with nothing leads to an empty success.
            if (!successful && output.isEmpty()) {
                main.post(() -> { if (!scope.cancelled && !closed) callback.failure(); });
                return;
            }
            synchronized (cache) {
                // Evicts the oldest inserted entry once 60 are held. Empty results are never
                // cached or remembered, and results are cached only when a lookup answered, so a
                // later attempt goes back to the network.
                if (cache.size() >= 60) cache.remove(cache.keySet().iterator().next());
                if (successful && !output.isEmpty()) cache.put(key, output);
            }
            // Also refreshes books that came only from local hints or history, extending their
            // seven-day expiry.
            if (!output.isEmpty()) remember(output);
            deliver(scope, callback, output);
        }, null) {
            // Cancelling the scope first sets the flag and closes connections, so a task blocked
            // in network I/O stops even though an interrupt alone would not end the read.
            @Override public boolean cancel(boolean interrupt) { scope.cancel(); return super.cancel(interrupt); }
        };
        searches.execute(task);
        return task;
    }

    /**
     * Returns the cover scanner's best matches, always through `success` and never `failure`; the
     * list can be empty. A local hit scoring 98 or more ends the search early. Otherwise each
     * query gets its own lookup against the gateway, then Google Books, then Open Library, each
     * source tried only when the previous one found nothing.
     */
    Future<?> identify(CoverScanner.Reading reading, Callback<ArrayList<Info>> callback) {
        Scope scope = new Scope();
        FutureTask<Void> task = new FutureTask<Void>(() -> {
            ArrayList<Info> found = new ArrayList<>();
            for (String query : reading.queries) {
                try { found.addAll(local(query, scope)); } catch (Exception ignored) {}
            }
            ArrayList<Info> ranked = rankScan(found, reading.text);
            if (!ranked.isEmpty() && CoverText.score(ranked.get(0).title, ranked.get(0).author,
                    ranked.get(0).isbn, reading.text) >= 98) { deliver(scope, callback, ranked); return; }

            ExecutorCompletionService<ArrayList<Info>> completion =
                    new ExecutorCompletionService<>(lookups);
            ArrayList<Future<ArrayList<Info>>> futures = new ArrayList<>();
            for (String query : reading.queries) {
                futures.add(completion.submit(() -> {
                    ArrayList<Info> results = new ArrayList<>();
                    // Each source's failure is swallowed so the next source in the chain still
                    // runs.
                    try { results.addAll(gateway(query, scope)); } catch (Exception ignored) {}
                    if (results.isEmpty() && !scope.cancelled) {
                        try { results.addAll(google(query, scope)); } catch (Exception ignored) {}
                    }
                    if (results.isEmpty() && !scope.cancelled) {
                        try { results.addAll(open(query, scope)); } catch (Exception ignored) {}
                    }
                    return results;
                }));
            }
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(18);
            int remaining = futures.size();
            try {
                // Takes at most one completed future per submitted query, stopping early on
                // cancellation.
                while (remaining-- > 0 && !scope.cancelled) {
                    long waitNanos = deadline - System.nanoTime();
                    if (waitNanos <= 0) break;
                    // Waits only for the time left before the shared 18 s deadline; a null result
                    // means it ran out.
                    Future<ArrayList<Info>> done = completion.poll(waitNanos, TimeUnit.NANOSECONDS);
                    if (done == null) break;
                    try { ranked.addAll(done.get()); } catch (Exception ignored) {}
                    // Rescoring also drops anything below 48 and keeps at most 8, so earlier weak
                    // candidates do not pile up.
                    ranked = rankScan(ranked, reading.text);
                    if (!ranked.isEmpty() && CoverText.score(ranked.get(0).title,
                            ranked.get(0).author, ranked.get(0).isbn, reading.text) >= 98) break;
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                scope.cancel();
            } finally {
                for (Future<ArrayList<Info>> item : futures) item.cancel(true);
                scope.disconnect();
            }
            if (!scope.cancelled) deliver(scope, callback, rankScan(ranked, reading.text));
        }, null) {
            @Override public boolean cancel(boolean interrupt) { scope.cancel(); return super.cancel(interrupt); }
        };
        searches.execute(task);
        return task;
    }

    /**
     * Sorts the given list in place by descending cover-text score. It then keeps books scoring at
     * least 48, up to 8. Duplicates are removed by ISBN, or by normalized title and author when
     * there is no ISBN, and the higher-scored copy is kept.
     */
    private ArrayList<Info> rankScan(ArrayList<Info> found, String text) {
        ArrayList<Info> output = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        found.sort((first, second) -> Integer.compare(
                CoverText.score(second.title, second.author, second.isbn, text),
                CoverText.score(first.title, first.author, first.isbn, text)));
        for (Info result : found) {
            int score = CoverText.score(result.title, result.author, result.isbn, text);
            String key = result.isbn.isEmpty()
                    ? plain(result.title) + ":" + plain(result.author) : result.isbn;
            if (score >= 48 && ids.add(key)) { output.add(result); if (output.size() >= 8) break; }
        }
        return output;
    }

    /**
     * Tries the stored cover first. For `g-` keys, it then tries Google covers at zoom 1 and 2.
     * Next come Open Library covers from the cover URL's `edition` and `open` query parameters,
     * and finally one by ISBN. Repeated URLs are skipped: a Google cover built by `google()`
     * equals the zoom-1 candidate. Each download is capped at 4 MiB (4194304 bytes), and a failed
     * download or decode moves on to the next candidate.
     */
    private Bitmap coverImage(Info result, Scope scope) throws Exception {
        ArrayList<String> candidates = new ArrayList<>();
        candidates.add(result.cover);
        if (result.key.matches("g-[A-Za-z0-9_-]{1,60}")) {
            String url = "https://books.google.com/books/content?id="
                    + result.key.substring(2) + "&printsec=frontcover&img=1&zoom=1&source=gbs_api";
            candidates.add(url);
            candidates.add(url.replace("zoom=1", "zoom=2"));
        }
        Uri cover = Uri.parse(result.cover);
        String verified = cover.getQueryParameter("edition");
        String openCover = cover.getQueryParameter("open");
        if (verified != null && verified.matches("OL[0-9]+M"))
            candidates.add("https://covers.openlibrary.org/b/olid/" + verified + "-L.jpg?default=false");
        if (openCover != null && openCover.matches("[0-9]{1,12}"))
            candidates.add("https://covers.openlibrary.org/b/id/" + openCover + "-L.jpg?default=false");
        if (CoverText.validIsbn(result.isbn))
            candidates.add("https://covers.openlibrary.org/b/isbn/" + result.isbn + "-L.jpg?default=false");
        HashSet<String> tried = new HashSet<>();
        for (String candidate : candidates) {
            if (scope.cancelled) throw new InterruptedException();
            if (candidate.isEmpty() || !tried.add(candidate)) continue;
            try { return CoverCatalog.decode(download(candidate, 4194304, scope)); }
            catch (Exception error) { if (scope.cancelled) throw error; }
        }
        // Reached when no candidate downloads and decodes, including when the list holds only
        // empty strings.
        throw new IllegalStateException("Esta edição está sem capa disponível.");
    }

    /**
     * Decodes the cover off the main thread; a bitmap that arrives after cancellation or `close()`
     * is recycled, because no callback will receive it.
     */
    Future<?> cover(Info result, Callback<Bitmap> callback) {
        Scope scope = new Scope();
        FutureTask<Void> task = new FutureTask<Void>(() -> {
            try {
                Bitmap image = coverImage(result, scope);
                main.post(() -> { if (!scope.cancelled && !closed) callback.success(image); else image.recycle(); });
            } catch (Exception error) {
                main.post(() -> { if (!scope.cancelled && !closed) callback.failure(); });
            }
        }, null) {
            @Override public boolean cancel(boolean interrupt) { scope.cancel(); return super.cancel(interrupt); }
        };
        pictures.execute(task);
        return task;
    }

    /**
     * Sets `closed` first so callbacks already posted are dropped. `shutdownNow` interrupts
     * running tasks and discards queued ones, and the pools cannot be reused afterward.
     */
    void close() {
        closed = true;
        searches.shutdownNow();
        pictures.shutdownNow();
        lookups.shutdownNow();
    }

    /**
     * Mutable book record; strings default to "", so code checks `isEmpty()` rather than null.
     */
    static final class Info {
        String key = "";
        String title = "";
        String subtitle = "";
        String author = "";
        /**
         * Page count, with 0 meaning unknown; values pass through `pages` when parsed from
         * providers or hints.
         */
        int total;
        String category = "";
        String publisher = "";
        String publishedDate = "";
        String isbn = "";
        /**
         * True when the entry describes a specific edition; false for Open Library results left at
         * the work level.
         */
        boolean edition;
        String cover = "";
        String provider = "";

        /**
         * Joins the known fields with " · ". A date such as "2003-05-01" shows as "2003", and a
         * date not starting with four digits is omitted. Non-edition entries end with a note that
         * several editions exist.
         */
        String detail() {
            ArrayList<String> parts = new ArrayList<>();
            if (!author.isEmpty()) parts.add(author);
            if (!publisher.isEmpty()) parts.add(publisher);
            if (publishedDate.matches("[0-9]{4}.*")) parts.add(publishedDate.substring(0, 4));
            if (total > 0) parts.add(total + " páginas");
            if (!category.isEmpty()) parts.add(category);
            if (!isbn.isEmpty()) parts.add("ISBN " + isbn);
            if (!edition) parts.add("Várias edições");
            return String.join(" · ", parts);
        }
    }

    /**
     * Pairs a book with its absolute expiry time in epoch milliseconds.
     */
    private static final class Remembered {
        final Info book;
        final long until;

        Remembered(Info book, long until) {
            this.book = book;
            this.until = until;
        }
    }

    /**
     * Both methods are always invoked on the main thread through `main`.
     */
    interface Callback<T> {
        void success(T result);
        void failure();
    }

    /**
     * A per-task cancellation token that also tracks the task's open connections, so cancelling
     * from any thread can abort blocked network reads.
     */
    static final class Scope {
        private final Set<HttpURLConnection> active = new HashSet<>();
        volatile boolean cancelled;

        private Scope() {}

        /**
         * Runs under the same lock that `cancel` uses to set the flag, so a connection registered
         * at the same moment is either refused here or swept up by the following `disconnect`.
         */
        synchronized void add(HttpURLConnection connection) throws Exception {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                connection.disconnect();
                throw new InterruptedException();
            }
            active.add(connection);
        }

        synchronized void remove(HttpURLConnection connection) {
            active.remove(connection);
        }

        /**
         * Copies and clears under the lock, then disconnects outside it, so slow disconnects do
         * not block `add` or `remove` from other threads.
         */
        void disconnect() {
            ArrayList<HttpURLConnection> copy;
            synchronized (this) {
                copy = new ArrayList<>(active);
                active.clear();
            }
            for (HttpURLConnection connection : copy) connection.disconnect();
        }

        void cancel() {
            synchronized (this) { cancelled = true; }
            disconnect();
        }
    }
}
