// Stand-in for the app's own backend (OnlineClient.BASE), which can't be had here. A small working
// replacement that serves, on loopback, what OnlineClient calls: installation profiles and tokens,
// the profile with its @handle and photo, shared shelves and their public pages with covers,
// friends, reading suggestions, library sync with revisions and conflicts, and a sign-in
// stand-in for "Conectar com Google" (a page that approves a device ticket for a Google account;
// no real Google). Everything is kept in memory. Errors are {"error": "..."} with a 4xx status;
// an unknown token answers 401. The app reaches it through the setting "vlo.backend".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BackendServer {
    static final String SHARE_BASE = "https://shelf.example/estante/";
    static final int PAGE = 10;

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class User {
        String id, name, handle, bio = "", avatar = "", authType, key = "", google = "";
        boolean handleLocked;
        byte[] avatarBytes;
    }

    static final class Shelf {
        String id, owner, name, description = "", visibility = "private";
        int revision;
        long updatedAt;
        JSONArray books = new JSONArray();
        final Map<String, byte[]> covers = new HashMap<>();
        final Map<String, JSONObject> operations = new HashMap<>();
    }

    static final class Friendship {
        String from, to;
        boolean accepted;
        long createdAt;
    }

    static final class Suggestion {
        String id, from, to, bookId, status = "pending";
        JSONObject book;
        byte[] cover;
        boolean hiddenForSender, hiddenForRecipient;
    }

    static final class Ticket {
        String challenge, account = "", user = "";
        long expiresAt;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Shared shelves by owner: the key is the owner's user id, "/" and the shelf id. */
    private final Map<String, Shelf> shelves = new LinkedHashMap<>();
    private final List<Friendship> friendships = new ArrayList<>();
    private final Map<String, Suggestion> suggestions = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    /** Synced books per user id, each book by id, with deletions kept as tombstones. */
    private final Map<String, Map<String, JSONObject>> books = new HashMap<>();
    private final Map<String, byte[]> covers = new HashMap<>();

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            try {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getRawPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                byte[] raw = exchange.getRequestBody().readAllBytes();
                JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                Object result;
                synchronized (this) {
                    result = route(method, path, query, body, bearer == null ? "" : bearer.replaceFirst("^Bearer ", ""));
                }
                if (result instanceof byte[]) send(exchange, 200, "image/jpeg", (byte[]) result);
                else if (result instanceof String) send(exchange, 200, "text/html; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Failure failure) {
                JSONObject error = json("error", failure.getMessage());
                if (failure instanceof Conflict) put(error, "conflict", ((Conflict) failure).book);
                send(exchange, failure.status, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                send(exchange, 400, "application/json", "{\"error\":\"Pedido inválido.\"}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static final class Conflict extends Failure {
        final JSONObject book;

        Conflict(JSONObject book) {
            super(409, "Este livro foi alterado em outro aparelho.");
            this.book = book;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(object, (String) pairs[i], pairs[i + 1]);
        return object;
    }

    private String secret(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private String id() {
        return secret(12);
    }

    private Object route(String method, String path, Map<String, String> query, JSONObject body, String bearer) throws Exception {
        String[] parts = path.substring(1).split("/");
        if (path.startsWith("/login/") && parts.length == 2) return approve(parts[1], query.getOrDefault("account", "leitor@gmail.example"));
        if (!path.startsWith("/api/")) throw new Failure(404, "Endereço não encontrado.");
        String route = method + " " + path;
        // Paths that need no token.
        if (route.equals("POST /api/auth/installation")) return installation(body);
        if (route.equals("POST /api/auth/device/start")) return deviceStart(body, bearer);
        if (route.equals("POST /api/auth/device/exchange")) return deviceExchange(body);
        if (method.equals("GET") && parts.length == 4 && parts[1].equals("avatars")) return avatar(parts[2], parts[3]);
        if (method.equals("GET") && parts.length == 5 && parts[1].equals("shelf-covers")) return shelfCover(parts[2], parts[3], parts[4]);
        if (method.equals("GET") && parts[1].equals("public") && (parts.length == 3 || parts.length == 4))
            return publicPage(parts[2], parts.length == 4 ? parts[3] : "", query.getOrDefault("cursor", ""));
        User user = tokens.containsKey(bearer) ? users.get(tokens.get(bearer)) : null;
        if (user == null) throw new Failure(401, "Sua sessão expirou. Entre novamente.");
        switch (route) {
            case "GET /api/session": return json("user", user(user), "googleEnabled", true);
            case "POST /api/logout": tokens.remove(bearer); return json("ok", true);
            case "DELETE /api/account": return deleteAccount(user, body);
            case "PUT /api/profile": return json("user", user(profile(user, body)));
            case "GET /api/shelves": return shelfList(user);
            case "GET /api/friends": return friends(user);
            case "POST /api/recommendations": return recommend(user, body);
            case "GET /api/recommendations": return recommendations(user, query.getOrDefault("tab", "pending"), query.getOrDefault("cursor", ""));
            case "GET /api/books": return bookPage(user, query.getOrDefault("cursor", ""));
            default: break;
        }
        if (parts[1].equals("shelves") && parts.length == 3 && method.equals("PUT")) return publish(user, parts[2], body);
        if (parts[1].equals("shelves") && parts.length == 4 && parts[3].equals("privacy") && method.equals("PUT")) return privacy(user, parts[2], body);
        if (parts[1].equals("shelves") && parts.length == 3 && method.equals("DELETE")) return removeShelf(user, parts[2]);
        if (parts[1].equals("friends") && parts.length == 3 && method.equals("POST")) return friendAction(user, parts[2], body.optString("handle"));
        if (parts[1].equals("recommendations") && parts.length == 4 && method.equals("POST")) return answer(user, parts[2], parts[3]);
        if (parts[1].equals("recommendations") && parts.length == 4 && parts[3].equals("cover") && method.equals("GET")) return suggestionCover(user, parts[2]);
        if (parts[1].equals("books") && parts.length == 3 && method.equals("PUT")) return putBook(user, parts[2], body);
        if (parts[1].equals("books") && parts.length == 3 && method.equals("DELETE")) return deleteBook(user, parts[2], body);
        if (parts[1].equals("covers") && parts.length == 4 && method.equals("GET")) return image(covers.get(parts[2] + "/" + parts[3]));
        throw new Failure(404, "Endereço não encontrado.");
    }

    // ---------- profiles ----------

    private JSONObject user(User user) {
        return json("id", user.id, "name", user.name, "handle", user.handle, "bio", user.bio, "avatar", user.avatar,
                "authType", user.authType, "handleLocked", user.handleLocked, "shelfUrl", SHARE_BASE + user.handle);
    }

    private User newUser(String name, String authType) {
        User user = new User();
        user.id = id();
        user.name = name.isEmpty() ? "Leitor" : name;
        user.authType = authType;
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        do {
            StringBuilder handle = new StringBuilder("leitor-");
            for (int i = 0; i < 10; i++) handle.append(alphabet.charAt(random.nextInt(alphabet.length())));
            user.handle = handle.toString();
        } while (byHandle(user.handle) != null);
        users.put(user.id, user);
        return user;
    }

    private User byHandle(String handle) {
        for (User user : users.values()) if (user.handle.equals(handle)) return user;
        return null;
    }

    private JSONObject session(User user) {
        String token = secret(32);
        tokens.put(token, user.id);
        return json("token", token, "user", user(user));
    }

    private JSONObject installation(JSONObject body) throws Failure {
        String key = body.optString("key");
        if (key.length() < 20) throw new Failure(400, "Chave de instalação inválida.");
        for (User user : users.values()) if (key.equals(user.key)) return session(user);
        String name = body.optString("name").trim();
        if (name.length() > 80) throw new Failure(400, "Digite um nome de até 80 caracteres.");
        User user = newUser(name, "installation");
        user.key = key;
        return session(user);
    }

    private User profile(User user, JSONObject body) throws Failure {
        String name = body.optString("name").trim(), handle = body.optString("handle").trim().toLowerCase(), bio = body.optString("bio").trim();
        if (name.isEmpty() || name.length() > 80) throw new Failure(400, "Digite um nome de até 80 caracteres.");
        if (bio.length() > 300) throw new Failure(400, "A bio pode ter até 300 caracteres.");
        if (!handle.equals(user.handle)) {
            if (user.handleLocked) throw new Failure(400, "Seu @usuário já foi escolhido e não pode mais ser alterado.");
            if (!handle.matches("[a-z0-9][a-z0-9_-]{2,39}")) throw new Failure(400, "Use de 3 a 40 letras minúsculas, números, _ ou -.");
            if (byHandle(handle) != null) throw new Failure(409, "Este @usuário já está em uso. Escolha outro.");
            user.handle = handle;
            user.handleLocked = true;
        }
        user.name = name;
        user.bio = bio;
        if (body.has("avatar")) {
            String avatar = body.optString("avatar");
            if (avatar.isEmpty()) {
                user.avatar = "";
                user.avatarBytes = null;
            } else {
                if (!avatar.matches("data:image/(jpeg|png|webp);base64,[A-Za-z0-9+/=]+")) throw new Failure(400, "Foto de perfil inválida.");
                user.avatarBytes = Base64.getDecoder().decode(avatar.substring(avatar.indexOf(',') + 1));
                user.avatar = "/api/avatars/" + user.id + "/" + secret(32);
            }
        }
        return user;
    }

    private byte[] avatar(String userId, String key) throws Failure {
        User user = users.get(userId);
        if (user == null || !user.avatar.endsWith("/" + key)) throw new Failure(404, "Foto não encontrada.");
        return user.avatarBytes;
    }

    private JSONObject deleteAccount(User user, JSONObject body) throws Failure {
        if (!"EXCLUIR".equals(body.optString("confirm"))) throw new Failure(400, "Confirme a exclusão.");
        users.remove(user.id);
        tokens.values().removeIf(user.id::equals);
        shelves.values().removeIf(shelf -> shelf.owner.equals(user.id));
        friendships.removeIf(f -> f.from.equals(user.id) || f.to.equals(user.id));
        suggestions.values().removeIf(s -> s.from.equals(user.id) || s.to.equals(user.id));
        books.remove(user.id);
        covers.keySet().removeIf(key -> key.startsWith(user.id + "/"));
        return json("ok", true);
    }

    // ---------- sign-in stand-in ----------

    /** A phone that already has a profile sends its token: the Google account is bound to that profile. */
    private JSONObject deviceStart(JSONObject body, String bearer) throws Failure {
        String challenge = body.optString("challenge");
        if (!challenge.matches("[A-Za-z0-9_-]{43}")) throw new Failure(400, "Pedido de conexão inválido.");
        Ticket ticket = new Ticket();
        ticket.challenge = challenge;
        ticket.user = tokens.getOrDefault(bearer, "");
        ticket.expiresAt = System.currentTimeMillis() + 10 * 60_000;
        String id = secret(24);
        tickets.put(id, ticket);
        return json("ticket", id, "expiresAt", ticket.expiresAt, "loginUrl", url() + "/login/" + id);
    }

    /** The page the browser opens: it signs in the given Google account and approves the ticket. */
    private String approve(String id, String account) throws Failure {
        Ticket ticket = tickets.get(id);
        if (ticket == null || ticket.expiresAt < System.currentTimeMillis()) throw new Failure(404, "Este pedido de conexão expirou.");
        ticket.account = account;
        return "<!doctype html><title>Conta conectada</title><p>Conta " + account.replaceAll("[<>&\"]", "")
                + " conectada. Volte ao VLO Livros.</p>";
    }

    private JSONObject deviceExchange(JSONObject body) throws Exception {
        Ticket ticket = tickets.get(body.optString("ticket"));
        if (ticket == null || ticket.expiresAt < System.currentTimeMillis()) throw new Failure(400, "A tentativa de conexão expirou. Tente novamente.");
        if (ticket.account.isEmpty()) return json("pending", true);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").getBytes(StandardCharsets.UTF_8));
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(ticket.challenge))
            throw new Failure(400, "Não foi possível confirmar este aparelho.");
        tickets.remove(body.optString("ticket"));
        User user = null;
        for (User known : users.values()) if (ticket.account.equals(known.google)) user = known;
        User phone = users.get(ticket.user);
        if (user == null && phone != null && phone.google.isEmpty()) user = phone;
        if (user == null) user = newUser(ticket.account.replaceFirst("@.*", ""), "google");
        if (user.google.isEmpty()) {
            user.google = ticket.account;
            user.authType = "google";
        }
        return json("token", session(user).getString("token"));
    }

    // ---------- shelves ----------

    private Shelf ownShelf(User user, String id) {
        return shelves.get(user.id + "/" + id);
    }

    private JSONObject shelfList(User user) {
        JSONArray list = new JSONArray();
        for (Shelf shelf : shelves.values())
            if (shelf.owner.equals(user.id))
                list.put(json("id", shelf.id, "name", shelf.name, "visibility", shelf.visibility, "revision", shelf.revision));
        return json("shelves", list);
    }

    private JSONObject publish(User user, String id, JSONObject body) throws Exception {
        if (!id.matches("[A-Za-z0-9_-]{1,100}")) throw new Failure(400, "Estante inválida.");
        Shelf shelf = ownShelf(user, id);
        String operation = body.optString("operationKey");
        if (shelf != null && shelf.operations.containsKey(operation)) return shelf.operations.get(operation);
        if (body.optInt("baseRevision") != (shelf == null ? 0 : shelf.revision))
            throw new Failure(409, "Esta estante mudou em outro aparelho. Atualize e tente de novo.");
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 80) throw new Failure(400, "Dê um nome à sua estante.");
        if (shelf == null) {
            shelf = new Shelf();
            shelf.id = id;
            shelf.owner = user.id;
            shelves.put(user.id + "/" + id, shelf);
        }
        shelf.name = name;
        shelf.description = body.optString("description");
        shelf.visibility = "public".equals(body.optString("visibility")) ? "public" : "private";
        shelf.books = new JSONArray();
        shelf.covers.clear();
        JSONArray given = body.optJSONArray("books");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject book = new JSONObject(given.getJSONObject(i).toString());
            String cover = book.optString("cover");
            if (cover.startsWith("data:image/")) shelf.covers.put(book.getString("id"), Base64.getDecoder().decode(cover.substring(cover.indexOf(',') + 1)));
            book.remove("cover");
            shelf.books.put(book);
        }
        shelf.revision++;
        shelf.updatedAt = System.currentTimeMillis();
        JSONObject answer = json("shelf", json("id", shelf.id, "name", shelf.name, "url", SHARE_BASE + user.handle + "/" + shelf.id,
                "revision", shelf.revision, "updatedAt", shelf.updatedAt));
        if (!operation.isEmpty()) shelf.operations.put(operation, answer);
        return answer;
    }

    private JSONObject privacy(User user, String id, JSONObject body) throws Failure {
        Shelf shelf = ownShelf(user, id);
        if (shelf == null) throw new Failure(404, "Estante não encontrada.");
        shelf.visibility = "public".equals(body.optString("visibility")) ? "public" : "private";
        // Earlier publishes are not replayed after a change of visibility, so sharing again publishes.
        shelf.operations.clear();
        shelf.revision++;
        shelf.updatedAt = System.currentTimeMillis();
        return json("shelf", json("id", shelf.id, "revision", shelf.revision));
    }

    private JSONObject removeShelf(User user, String id) {
        shelves.remove(user.id + "/" + id);
        return json("ok", true);
    }

    private String shelfCoverPath(User owner, Shelf shelf, String bookId) {
        return shelf.covers.containsKey(bookId) ? "/api/shelf-covers/" + owner.handle + "/" + shelf.id + "/" + bookId + "?v=" + shelf.revision : "";
    }

    private byte[] shelfCover(String handle, String shelfId, String bookId) throws Failure {
        User owner = byHandle(handle);
        Shelf shelf = owner == null ? null : shelves.get(owner.id + "/" + shelfId);
        if (shelf == null || !"public".equals(shelf.visibility))
            throw new Failure(404, "Capa não encontrada.");
        return image(shelf.covers.get(bookId));
    }

    private static byte[] image(byte[] bytes) throws Failure {
        if (bytes == null) throw new Failure(404, "Imagem não encontrada.");
        return bytes;
    }

    /** A reader's public profile, or one of their public shelves a page of books at a time. */
    private JSONObject publicPage(String handle, String shelfId, String cursor) throws Exception {
        User owner = byHandle(handle);
        if (owner == null) throw new Failure(404, "Perfil não encontrado.");
        List<Shelf> visible = new ArrayList<>();
        for (Shelf shelf : shelves.values()) if (shelf.owner.equals(owner.id) && "public".equals(shelf.visibility)) visible.add(shelf);
        Map<String, JSONObject> distinct = new LinkedHashMap<>();
        JSONArray cards = new JSONArray();
        for (Shelf shelf : visible) {
            JSONArray top = new JSONArray();
            for (int i = 0; i < shelf.books.length(); i++) {
                JSONObject book = shelf.books.getJSONObject(i);
                distinct.put(book.getString("id"), book);
                if (i < 3) top.put(json("id", book.getString("id"), "title", book.optString("title"), "author", book.optString("author"),
                        "cover", shelfCoverPath(owner, shelf, book.getString("id"))));
            }
            cards.put(json("id", shelf.id, "name", shelf.name, "description", shelf.description, "books", shelf.books.length(), "topBooks", top));
        }
        int finished = 0;
        for (JSONObject book : distinct.values()) if ("finished".equals(book.optString("status"))) finished++;
        JSONObject reader = json("name", owner.name, "handle", owner.handle, "bio", owner.bio, "avatar", owner.avatar,
                "stats", json("shelves", visible.size(), "books", distinct.size(), "finished", finished));
        JSONObject page = json("reader", reader, "shelves", cards);
        if (shelfId.isEmpty()) return put(page, "totalBooks", distinct.size());
        Shelf shelf = shelves.get(owner.id + "/" + shelfId);
        if (shelf == null || !visible.contains(shelf)) throw new Failure(404, "Esta estante não está pública.");
        int start = cursor.matches("[0-9]{1,6}") ? Integer.parseInt(cursor) : 0;
        JSONArray list = new JSONArray();
        for (int i = start; i < Math.min(shelf.books.length(), start + PAGE); i++) {
            JSONObject book = shelf.books.getJSONObject(i);
            boolean open = book.optBoolean("reviewPublic", true);
            list.put(json("id", book.getString("id"), "title", book.optString("title"), "author", book.optString("author"),
                    "rating", open ? book.optDouble("rating", 0) : 0, "review", open ? book.optString("review") : "",
                    "cover", shelfCoverPath(owner, shelf, book.getString("id")), "rank", i + 1));
        }
        put(page, "shelves", new JSONArray());
        put(page, "shelf", json("name", shelf.name, "description", shelf.description));
        put(page, "books", list);
        put(page, "totalBooks", shelf.books.length());
        put(page, "nextCursor", start + PAGE < shelf.books.length() ? String.valueOf(start + PAGE) : JSONObject.NULL);
        return page;
    }

    // ---------- friends ----------

    private Friendship between(User a, User b) {
        for (Friendship f : friendships)
            if (f.from.equals(a.id) && f.to.equals(b.id) || f.from.equals(b.id) && f.to.equals(a.id)) return f;
        return null;
    }

    private JSONObject person(User user, long createdAt) {
        return json("handle", user.handle, "name", user.name, "avatar", user.avatar, "createdAt", Instant.ofEpochMilli(createdAt).toString());
    }

    private JSONObject friends(User user) {
        JSONArray incoming = new JSONArray(), accepted = new JSONArray(), outgoing = new JSONArray();
        for (Friendship f : friendships) {
            if (f.accepted && (f.from.equals(user.id) || f.to.equals(user.id)))
                accepted.put(person(users.get(f.from.equals(user.id) ? f.to : f.from), f.createdAt));
            else if (!f.accepted && f.to.equals(user.id)) incoming.put(person(users.get(f.from), f.createdAt));
            else if (!f.accepted && f.from.equals(user.id)) outgoing.put(person(users.get(f.to), f.createdAt));
        }
        return json("incoming", incoming, "friends", accepted, "outgoing", outgoing);
    }

    private JSONObject friendAction(User user, String action, String handle) throws Failure {
        User other = byHandle(handle);
        if (other == null) throw new Failure(404, "Perfil não encontrado.");
        if (other == user) throw new Failure(400, "Este é o seu próprio perfil.");
        Friendship link = between(user, other);
        switch (action) {
            case "request":
                if (link != null && link.accepted) return json("message", "Vocês já são amigos.");
                if (link != null && link.from.equals(user.id)) return json("message", "Convite já enviado.");
                if (link != null) {
                    link.accepted = true;
                    return json("message", "Agora vocês são amigos.");
                }
                link = new Friendship();
                link.from = user.id;
                link.to = other.id;
                link.createdAt = System.currentTimeMillis();
                friendships.add(link);
                return json("message", "Convite de amizade enviado.");
            case "accept":
                if (link == null || link.accepted || !link.to.equals(user.id)) throw new Failure(404, "Convite não encontrado.");
                link.accepted = true;
                return json("message", "Agora vocês são amigos.");
            case "decline":
                if (link == null || link.accepted || !link.to.equals(user.id)) throw new Failure(404, "Convite não encontrado.");
                friendships.remove(link);
                return json("message", "Convite recusado.");
            case "remove":
                if (link == null) throw new Failure(404, "Amizade não encontrada.");
                friendships.remove(link);
                return json("message", link.accepted ? "Amizade removida." : "Convite cancelado.");
            default:
                throw new Failure(404, "Endereço não encontrado.");
        }
    }

    // ---------- reading suggestions ----------

    private JSONObject recommend(User user, JSONObject body) throws Exception {
        User friend = byHandle(body.optString("handle"));
        Friendship link = friend == null ? null : between(user, friend);
        if (link == null || !link.accepted) throw new Failure(403, "Só é possível sugerir livros a amigos.");
        JSONObject book = body.getJSONObject("book");
        String bookId = book.optString("id");
        for (Suggestion known : suggestions.values())
            if (known.from.equals(user.id) && known.to.equals(friend.id) && known.bookId.equals(bookId))
                return json("id", known.id, "duplicate", true);
        Suggestion suggestion = new Suggestion();
        suggestion.id = id();
        suggestion.from = user.id;
        suggestion.to = friend.id;
        suggestion.bookId = bookId;
        String cover = book.optString("cover");
        if (cover.startsWith("data:image/")) suggestion.cover = Base64.getDecoder().decode(cover.substring(cover.indexOf(',') + 1));
        suggestion.book = json("title", book.optString("title"), "author", book.optString("author"),
                "cover", suggestion.cover == null ? "" : "/api/recommendations/" + suggestion.id + "/cover");
        suggestions.put(suggestion.id, suggestion);
        return json("id", suggestion.id, "duplicate", false);
    }

    private JSONObject recommendations(User user, String tab, String cursor) throws Failure {
        if (!tab.matches("pending|accepted|sent")) throw new Failure(400, "Lista inválida.");
        List<Suggestion> list = new ArrayList<>();
        for (Suggestion s : suggestions.values()) {
            boolean mine = "sent".equals(tab) ? s.from.equals(user.id) && !s.hiddenForSender
                    : s.to.equals(user.id) && !s.hiddenForRecipient && s.status.equals(tab);
            if (mine) list.add(0, s);
        }
        int start = cursor.matches("[0-9]{1,6}") ? Integer.parseInt(cursor) : 0;
        JSONArray items = new JSONArray();
        for (int i = start; i < Math.min(list.size(), start + PAGE); i++) {
            Suggestion s = list.get(i);
            items.put(json("id", s.id, "book", s.book, "status", s.status,
                    "sender", person(users.get(s.from), 0), "recipient", person(users.get(s.to), 0)));
        }
        return json("items", items, "nextCursor", start + PAGE < list.size() ? String.valueOf(start + PAGE) : JSONObject.NULL);
    }

    private JSONObject answer(User user, String id, String action) throws Failure {
        Suggestion s = suggestions.get(id);
        if (s == null || !(s.to.equals(user.id) || s.from.equals(user.id) && "remove".equals(action)))
            throw new Failure(404, "Sugestão não encontrada.");
        switch (action) {
            case "accept": s.status = "accepted"; break;
            case "decline": s.status = "declined"; break;
            case "remove":
                if (s.from.equals(user.id)) s.hiddenForSender = true; else s.hiddenForRecipient = true;
                break;
            default: throw new Failure(404, "Endereço não encontrado.");
        }
        return json("id", s.id, "status", s.status);
    }

    private byte[] suggestionCover(User user, String id) throws Failure {
        Suggestion s = suggestions.get(id);
        if (s == null || !s.to.equals(user.id) && !s.from.equals(user.id)) throw new Failure(404, "Capa não encontrada.");
        return image(s.cover);
    }

    // ---------- library sync ----------

    private Map<String, JSONObject> library(User user) throws Failure {
        if (!"google".equals(user.authType)) throw new Failure(403, "Conecte com Google para sincronizar a biblioteca.");
        return books.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
    }

    private JSONObject bookPage(User user, String cursor) throws Failure {
        List<JSONObject> all = new ArrayList<>(library(user).values());
        int start = cursor.matches("[0-9]{1,6}") ? Integer.parseInt(cursor) : 0;
        JSONArray page = new JSONArray();
        for (int i = start; i < Math.min(all.size(), start + 50); i++) page.put(all.get(i));
        return json("books", page, "nextCursor", start + 50 < all.size() ? String.valueOf(start + 50) : JSONObject.NULL);
    }

    private JSONObject putBook(User user, String id, JSONObject body) throws Exception {
        Map<String, JSONObject> library = library(user);
        JSONObject current = library.get(id);
        int revision = current == null ? 0 : current.getInt("cloudRevision");
        if (current != null && body.optInt("baseRevision") != revision) throw new Conflict(current);
        JSONObject book = new JSONObject(body.getJSONObject("book").toString());
        put(book, "id", id);
        String cover = book.optString("cover");
        if (cover.startsWith("data:image/")) {
            String key = user.id + "/" + secret(12);
            covers.put(key, Base64.getDecoder().decode(cover.substring(cover.indexOf(',') + 1)));
            put(book, "cover", "/api/covers/" + key);
        } else if (!cover.isEmpty()) {
            put(book, "cover", current == null ? "" : current.optString("cover"));
        }
        put(book, "cloudRevision", revision + 1);
        library.put(id, book);
        return json("book", book);
    }

    private JSONObject deleteBook(User user, String id, JSONObject body) throws Failure {
        Map<String, JSONObject> library = library(user);
        JSONObject current = library.get(id);
        if (current == null) return json("ok", true);
        if (body.optInt("baseRevision") != current.optInt("cloudRevision")) throw new Conflict(current);
        library.put(id, json("id", id, "deleted", true, "cloudRevision", current.optInt("cloudRevision") + 1));
        return json("ok", true);
    }

    /** java standin.BackendServer PORT */
    public static void main(String[] args) throws Exception {
        System.out.println("Backend stand-in at " + new BackendServer(Integer.parseInt(args[0])).url());
    }
}
