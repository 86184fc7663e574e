package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private LibraryDb db;
    private OnlineClient online;
    private String screen = "home";
    private String friendsReturnScreen = "home";
    private String recommendationTab = "pending";
    /**
     * Counters that async callbacks compare against to drop results meant for an earlier screen.
     */
    private int friendsGeneration = 0;
    private int avatarGeneration = 0;

    private void connectGoogle() {
        online.startLogin(new OnlineClient.Callback<String>() {
            @Override
            public void success(String authUrl) {
                // The login URL is opened in an external activity through ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
            }

            @Override
            public void failure(Exception error) {
                onlineError(error);
            }
        });
    }

    private void addFriendsShortcuts(LinearLayout host) {
        LinearLayout shortcut = col();
        pad(shortcut, 18);
        card(shortcut, 0xFFE3ECE2, 0xFFDFE5D7, 12);
        shortcut.addView(heading("Amigos e convites", 21));
        gap(shortcut, 8);
        shortcut.addView(txt("Encontre um perfil pelo @usuário ou pelo link.", 12, 0xFF5B6659, false));
        gap(shortcut, 14);
        LinearLayout actions = col();
        Button add = button("Adicionar amigo", true, () -> showCommunity(true));
        add.setMinHeight(d(48));
        actions.addView(add, lp(-1, -2));
        gap(actions, 8);
        Button friendsButton = button("Ver amigos", false, () -> showFriends());
        friendsButton.setContentDescription("Ver amigos e convites de amizade");
        friendsButton.setMinHeight(d(48));
        actions.addView(friendsButton, lp(-1, -2));
        shortcut.addView(actions);
        host.addView(shortcut);
    }

    /** Friends screen: received invitations, friends and sent invitations. */
    private void showFriends() {
        // friendsReturnScreen is only recorded when arriving from outside the friends and
        // community screens, so refreshing this screen or coming back from community keeps the
        // earlier target. Any origin other than "account" returns to "home".
        if (!"friends".equals(screen) && !"community".equals(screen)) {
            friendsReturnScreen = "account".equals(screen) ? "account" : "home";
        }
        ensureProfile(() -> {
            screen = "friends";
            frame(true);
            LinearLayout page = scrollBody();
            page.addView(caption("LEITURAS QUE APROXIMAM"));
            gap(page, 11);
            page.addView(heading("Amigos e convites.", 30));
            gap(page, 12);
            page.addView(txt("As amizades começam com um convite e dependem de aceite. Elas não dão acesso às estantes privadas.", 13, 0xFF5B6659, false));
            gap(page, 17);
            page.addView(button("Adicionar amigo", true, () -> showCommunity(true)), lp(-1, d(45)));
            gap(page, 20);
            final LinearLayout results = col();
            page.addView(results);
            results.addView(txt("Buscando seus amigos…", 13, 0xFF5B6659, false));
            // Each visit takes a new generation number. A response that arrives after a later
            // visit has started finds a different friendsGeneration and is dropped.
            final int generation = ++friendsGeneration;
            online.friends(new OnlineClient.Callback<JSONObject>() {
                @Override
                public void success(JSONObject response) {
                    // The result is ignored if the user has left the friends screen or a newer
                    // request is in flight, so stale data never overwrites the current list.
                    if (!"friends".equals(screen) || generation != friendsGeneration) return;
                    // The fresh friends response is handed to AppNotifications, keyed by the
                    // cached user id.
                    AppNotifications.friends(MainActivity.this, online.cachedUser().optString("id"), response, false);
                    results.removeAllViews();
                    friendList(results, response.optJSONArray("incoming"), "Convites recebidos", "incoming");
                    friendList(results, response.optJSONArray("friends"), "Seus amigos", "friends");
                    friendList(results, response.optJSONArray("outgoing"), "Convites enviados", "outgoing");
                }

                @Override
                public void failure(Exception error) {
                    if (!"friends".equals(screen) || generation != friendsGeneration) return;
                    results.removeAllViews();
                    results.addView(txt(error.getMessage(), 13, 0xFF5B6659, false));
                    results.addView(button("Tentar novamente", false, () -> showFriends()));
                }
            });
        });
    }

    private void friendList(LinearLayout host, JSONArray list, String label, String kind) {
        host.addView(txt(label, 16, 0xFF1F2D26, true));
        gap(host, 11);
        if (list == null || list.length() == 0) {
            // Any kind other than "incoming" or "outgoing" gets the friends-list empty text.
            String empty = "incoming".equals(kind) ? "Nenhum convite aguardando aceite."
                    : "outgoing".equals(kind) ? "Nenhum convite pendente."
                    : "Abra o perfil de alguém para enviar um convite de amizade.";
            host.addView(txt(empty, 12, 0xFF5B6659, false));
            gap(host, 23);
            return;
        }
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            // Entries that are not JSON objects are skipped.
            if (item == null) continue;
            String handle = item.optString("handle");
            LinearLayout row = col();
            pad(row, 18);
            card(row, 0xFFFFFEF9, 0xFFDFE5D7, 9);
            row.addView(avatarBadge(item, 52));
            gap(row, 12);
            row.addView(heading(item.optString("name", "Leitor"), 23));
            gap(row, 8);
            row.addView(txt("@" + handle, 12, 0xFF5B6659, false));
            gap(row, 13);
            row.addView(button("Ver estantes públicas", false, () -> showPublicShelf(handle)), lp(-1, d(44)));
            gap(row, 8);
            // The suggestion button appears only for accepted friends, not for pending invitations
            // in either direction.
            if (!"incoming".equals(kind) && !"outgoing".equals(kind)) {
                row.addView(button("Sugerir um livro lido", false,
                        () -> chooseRecommendationBook(handle, item.optString("name"))), lp(-1, -2));
                gap(row, 8);
            }
            if ("incoming".equals(kind)) {
                row.addView(button("Aceitar amizade", true, () -> friendAction(handle, "accept", true)), lp(-1, d(44)));
                gap(row, 8);
                row.addView(button("Recusar convite", false, () -> friendAction(handle, "decline", true)), lp(-1, d(44)));
            } else {
                // Cancelling a sent invitation and removing a friend both send the "remove"
                // action, after a confirmation dialog.
                row.addView(button("outgoing".equals(kind) ? "Cancelar convite" : "Remover amizade", false,
                        () -> new AlertDialog.Builder(this)
                                .setTitle("outgoing".equals(kind) ? "Cancelar convite?" : "Remover amizade?")
                                .setNegativeButton("Voltar", null)
                                .setPositiveButton("Remover", (d, w) -> friendAction(handle, "remove", true)).show()), lp(-1, d(44)));
            }
            host.addView(row);
            gap(host, 13);
        }
        gap(host, 13);
    }

    private void chooseRecommendationFriend(String bookId) {
        ensureProfile(() -> online.friends(new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject response) {
                JSONArray friends = response.optJSONArray("friends");
                // A friend is needed before suggesting, so the user is sent to the friends screen.
                if (friends == null || friends.length() == 0) {
                    say("Aceite uma amizade antes de sugerir um livro.");
                    showFriends();
                    return;
                }
                String[] names = new String[friends.length()];
                for (int index = 0; index < names.length; index++) {
                    JSONObject friend = friends.optJSONObject(index);
                    names[index] = friend.optString("name") + " · @" + friend.optString("handle");
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Sugerir para quem?")
                        .setItems(names, (dialog, index) -> {
                            JSONObject friend = friends.optJSONObject(index);
                            confirmRecommendation(bookId, friend.optString("handle"), friend.optString("name"));
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            }
            @Override public void failure(Exception error) { onlineError(error); }
        }));
    }

    private void chooseRecommendationBook(String handle, String name) {
        ArrayList<LibraryDb.Book> finished = new ArrayList<>();
        // Only finished books are offered. An empty list shows a message instead of an empty
        // dialog.
        for (LibraryDb.Book book : db.books(0)) if ("finished".equals(book.status)) finished.add(book);
        if (finished.isEmpty()) {
            say("Seus livros concluídos aparecerão aqui para sugerir.");
            return;
        }
        String[] labels = new String[finished.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = finished.get(index).title + (finished.get(index).author.isEmpty() ? "" : " · " + finished.get(index).author);
        }
        new AlertDialog.Builder(this)
                .setTitle("Escolha um livro que você já leu")
                .setItems(labels, (dialog, index) -> confirmRecommendation(finished.get(index).id, handle, name))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void confirmRecommendation(String bookId, String handle, String name) {
        LibraryDb.Book book = db.book(bookId);
        // Both entry points end here. chooseRecommendationFriend does not filter by status, so
        // only finished books are accepted at this point.
        if (book == null || !"finished".equals(book.status)) {
            say("Você só pode sugerir livros concluídos.");
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Sugerir este livro?")
                .setMessage(book.title + "\n\nPara " + name + " (@" + handle + "). Serão enviados título, autor, categoria e capa. O amigo decide se aceita.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Enviar sugestão", null)
                .create();
        dialog.show();
        // The listener is attached after show() because getButton only returns the button once the
        // dialog is shown. Replacing the builder's listener keeps the dialog open while the
        // request runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Both buttons and back-cancel are disabled so the suggestion cannot be sent twice or
            // dismissed mid-request. The failure path restores all three.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            dialog.setCancelable(false);
            online.recommend(bookId, handle, new OnlineClient.Callback<JSONObject>() {
                @Override public void success(JSONObject response) {
                    dialog.dismiss();
                    // The server's "duplicate" flag marks a book already suggested to this friend.
                    // This still counts as success and closes the dialog.
                    say(response.optBoolean("duplicate")
                            ? "Este livro já foi sugerido a esse amigo."
                            : "Sugestão enviada para " + name + ".");
                }
                @Override public void failure(Exception error) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    dialog.setCancelable(true);
                    onlineError(error);
                }
            });
        });
    }

    private void showRecommendations(String tab) {
        // A pending summary that cannot be saved keeps the current screen open.
        if (!flushSummary()) return;
        // Without a sharing-ready profile, ensureProfile runs first and then reopens this same
        // tab.
        if (!online.sharingReady()) {
            ensureProfile(() -> showRecommendations(tab));
            return;
        }
        screen = "recommendations"; recommendationTab = tab;
        frame(true);
        LinearLayout page = scrollBody();
        page.addView(caption("LEITURAS QUE APROXIMAM"));
        gap(page, 12);
        page.addView(heading("Sugestões de leitura", 30));
        gap(page, 12);
        page.addView(txt("Seus amigos podem indicar livros que já concluíram. Você decide quais guardar nesta lista.", 13, 0xFF5B6659, false));
        gap(page, 18);
        final ButtonWrap tabs = new ButtonWrap();
        String[] tabIds = {"pending", "accepted", "sent"};
        String[] tabLabels = {"Para responder", "Aceitas", "Enviadas"};
        for (int index = 0; index < tabIds.length; index++) {
            final String id = tabIds[index];
            tabs.addView(compactButton(tabLabels[index], id.equals(tab), () -> showRecommendations(id)),
                    new ViewGroup.LayoutParams(-2, -2));
        }
        page.addView(tabs, lp(-1, -2));
        gap(page, 20);
        final LinearLayout list = col();
        page.addView(list);
        final TextView loading = txt("Buscando sugestões…", 13, 0xFF5B6659, false);
        list.addView(loading);
        final int generation = avatarGeneration;
        loadRecommendations(list, loading, tab, "", generation);
    }

    private void loadRecommendations(LinearLayout list, TextView status, String tab, String cursor, int generation) {
        online.recommendations(tab, cursor, new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject response) {
                // Results are dropped if the screen changed, avatarGeneration moved on, or another
                // tab was selected before the page arrived.
                if (!"recommendations".equals(screen) || generation != avatarGeneration || !tab.equals(recommendationTab)) return;
                status.setVisibility(View.GONE);
                JSONArray items = response.optJSONArray("items");
                if ("pending".equals(tab)) {
                    // Only the pending tab feeds notifications, since it holds the suggestions
                    // awaiting an answer.
                    AppNotifications.recommendations(MainActivity.this, online.cachedUser().optString("id"), response, false);
                }
                if (items == null || items.length() == 0) {
                    // The empty-list text is shown only for the first page (empty cursor). An
                    // empty later page just ends the list.
                    if (cursor.isEmpty()) {
                        status.setText("pending".equals(tab) ? "Nenhuma sugestão aguardando resposta."
                                : "accepted".equals(tab) ? "As sugestões que você aceitar aparecerão aqui."
                                : "Abra um livro concluído ou um amigo para enviar uma sugestão.");
                        status.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    list.addView(recommendationCard(item, tab, generation));
                    gap(list, 14);
                }
                String next = response.optString("nextCursor", "");
                // org.json's optString turns a JSON null into the text "null", so both that and an
                // empty string mean there are no more pages.
                if (next.isEmpty() || "null".equals(next)) return;
                // The button starts with a no-op action because the lambda cannot refer to "more"
                // before it is assigned. The real listener is set next.
                final Button more = button("Carregar mais sugestões", false, () -> {});
                more.setOnClickListener(v -> {
                    // The button is removed before loading, so each page appends its cards to the
                    // same list and only the newest page offers another button.
                    list.removeView(more);
                    loadRecommendations(list, status, tab, next, generation);
                });
                list.addView(more, lp(-1, -2));
            }
            @Override public void failure(Exception error) {
                if (!"recommendations".equals(screen) || generation != avatarGeneration) return;
                status.setText("Não foi possível carregar. Confira a conexão.");
                status.setVisibility(View.VISIBLE);
                list.addView(button("Tentar novamente", false, () -> showRecommendations(tab)), lp(-1, -2));
            }
        });
    }

    private View recommendationCard(JSONObject item, String tab, int generation) {
        JSONObject book = item.optJSONObject("book");
        JSONObject sender = item.optJSONObject("sender");
        JSONObject recipient = item.optJSONObject("recipient");
        if (book == null) book = new JSONObject();
        final String id = item.optString("id"), title = book.optString("title");
        LinearLayout card = col();
        pad(card, 18);
        card(card, 0xFFFFFEF9, 0xFFDFE5D7, 14);
        LinearLayout head = row(); head.setGravity(Gravity.TOP);
        // The placeholder Book carries the recommendation id, not a library book id, together with
        // the title, so coverView can draw a cover before the remote image loads.
        LibraryDb.Book placeholder = new LibraryDb.Book(); placeholder.id = id; placeholder.title = title;
        final ImageView cover = coverView(placeholder, 64, 96);
        head.addView(cover);
        final String coverPath = book.optString("cover");
        if (!coverPath.isEmpty()) {
            online.recommendationCover(coverPath, new OnlineClient.Callback<Bitmap>() {
                @Override public void success(Bitmap bitmap) {
                    // The bitmap is recycled when the card can no longer show it: activity
                    // destroyed, screen rebuilt (generation changed) or view detached.
                    if (isDestroyed() || generation != avatarGeneration || !cover.isAttachedToWindow()) { bitmap.recycle(); return; }
                    cover.setImageBitmap(bitmap);
                }
                @Override public void failure(Exception ignored) { }
            });
        }
        LinearLayout details = col(); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(0, -2, 1);
        dp.leftMargin = d(14); head.addView(details, dp);
        details.addView(heading(title, 22)); gap(details, 6);
        details.addView(txt(book.optString("author"), 13, 0xFF5B6659, false)); gap(details, 8);
        details.addView(txt(("sent".equals(tab) ? "Para " + (recipient == null ? "seu amigo" : recipient.optString("name"))
                : "Sugestão de " + (sender == null ? "um amigo" : sender.optString("name"))), 12, 0xFF214B3C, true));
        card.addView(head); gap(card, 15);
        if ("pending".equals(tab)) {
            card.addView(button("Aceitar sugestão", true, () -> answerRecommendation(id, "accept", tab)), lp(-1, -2)); gap(card, 8);
            card.addView(button("Recusar sugestão", false, () -> answerRecommendation(id, "decline", tab)), lp(-1, -2));
        } else if ("accepted".equals(tab)) {
            card.addView(button("Remover da lista", false, () -> new AlertDialog.Builder(this)
                    .setTitle("Remover esta sugestão?").setMessage(title).setNegativeButton("Cancelar", null)
                    .setPositiveButton("Remover", (d, w) -> answerRecommendation(id, "remove", tab)).show()), lp(-1, -2));
        } else {
            String status = item.optString("status");
            card.addView(pill("accepted".equals(status) ? "Aceita" : "declined".equals(status) ? "Recusada" : "pending".equals(status) ? "Aguardando resposta" : "Encerrada", "accepted".equals(status)));
        }
        return card;
    }

    private void answerRecommendation(String id, String action, String tab) {
        online.recommendationAction(id, action, new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject response) {
                say("accept".equals(action) ? "Guardada em Sugestões de leitura → Aceitas." : "decline".equals(action) ? "Sugestão recusada." : "Sugestão removida.");
                // Accepting jumps to the "accepted" tab. Decline and remove reload the current
                // tab. Nothing is redrawn if the user has already left the screen.
                if ("recommendations".equals(screen)) showRecommendations("accept".equals(action) ? "accepted" : tab);
            }
            @Override public void failure(Exception error) { onlineError(error); }
        });
    }

    private void friendAction(String handle, String action, boolean refresh) {
        ensureProfile(() -> online.friendAction(handle, action, new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject response) {
                say(response.optString("message", "Atualizado."));
                // The list is reloaded only when requested and the user is still on the friends
                // screen.
                if (refresh && "friends".equals(screen)) showFriends();
            }
            @Override public void failure(Exception error) { onlineError(error); }
        }));
    }

    /** Opens a public shelf from a vlolivros:// or https share link. */
    private boolean openSharedShelf(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return false;
        String handle = null;
        String id = "";
        List<String> parts = data.getPathSegments();
        if ("vlolivros".equals(data.getScheme())
                && "estante".equals(data.getHost())
                && (parts.size() == 1 || parts.size() == 2)) {
            handle = parts.get(0);
            if (parts.size() == 2) id = parts.get(1);
        } else if ("https".equals(data.getScheme())
                && Uri.parse("https://shelf.example").getHost().equals(data.getHost())
                && (parts.size() == 2 || parts.size() == 3)
                && "estante".equals(parts.get(0))) {
            handle = parts.get(1);
            if (parts.size() == 3) id = parts.get(2);
        }
        // A handle has 3 to 40 characters of lowercase letters, digits, "_" or "-", starting with
        // a letter or digit. An id is optional, or 1 to 100 URL-safe characters. Rejected links
        // return false and leave the intent data in place.
        if (handle == null || !handle.matches("[a-z0-9][a-z0-9_-]{2,39}")
                || !(id.isEmpty() || id.matches("[A-Za-z0-9_-]{1,100}"))) return false;
        // Consume the link once it has been handled.
        intent.setData(null);
        showPublicShelf(handle, id);
        return true;
    }

    private void showCommunity() {
        // The no-argument form opens community with false.
        showCommunity(false);
    }
}
