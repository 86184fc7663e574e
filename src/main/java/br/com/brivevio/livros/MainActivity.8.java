package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * LIMIT_BACKUP is 40 << 20 = 41,943,040 bytes, which is 40 MiB.
     */
    private static final int REQ_COVER = 101, REQ_BACKUP_OUT = 102, REQ_RESTORE = 103, REQ_COVER_SCAN = 105, REQ_CAMERA = 106, REQ_AVATAR = 104,
            LIMIT_BACKUP = 40 << 20;

    private LibraryDb db;
    private OnlineClient online;
    private String screen = "home", filter = "all", query = "";
    private String bookTab = "reading";
    private String pickBookId = null;
    private String communityReturnScreen = "home";
    private String communityDraft = "";
    private boolean communityForFriend = false;
    private ProfileEditor profileEditor;
    private BookEditor bookEditor;
    private Typeface serifItalic;
    private AppUpdater updater;
    /**
     * The cache budget is counted in bytes through sizeOf. 16 MiB holds about 31 bitmaps of
     * 300×450 ARGB_8888 at 540,000 bytes each.
     */
    private final LruCache<String,Bitmap> images = new LruCache<String,Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    /** Lets the user open a profile by its @handle or by a shared link. */
    private void showCommunity(boolean forFriend) {
        // If the pending summary cannot be flushed, navigation stops and the current screen stays.
        if (!flushSummary()) return;
        // The draft is cleared only when arriving from another screen. Redrawing the community
        // screen keeps what was typed, and the return target is not overwritten.
        if (!"community".equals(screen)) { communityReturnScreen = screen; communityDraft = ""; }
        communityForFriend = forFriend;
        screen = "community";
        frame(true);
        LinearLayout body = scrollBody();
        body.addView(caption(forFriend ? "LEITURAS QUE APROXIMAM" : "UMA ESTANTE DE CADA VEZ"));
        gap(body, 11);
        body.addView(heading(forFriend ? "Adicionar amigo." : "Uma nova leitura pelo caminho.", 30));
        gap(body, 14);
        body.addView(txt(forFriend
            ? "Digite o @usuário ou cole o link de um perfil. Abra o perfil e toque em Enviar convite de amizade. A pessoa decide se aceita o convite."
            : "Cole o link que alguém compartilhou ou informe o @ do perfil. Você escolhe quem visitar e quem adicionar como amigo.", 13, -10787239, false));
        gap(body, 19);

        EditText input = input("@usuário ou link do perfil", false);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        input.setText(communityDraft);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { communityDraft = s.toString(); }
            @Override public void afterTextChanged(Editable s) { }
        });
        labelInput(body, forFriend ? "Quem você quer adicionar?" : "Abrir perfil ou estante", input);
        Runnable openProfile = () -> {
            String value = input.getText().toString().trim();
            // One leading @ is removed and the text is lowercased. Input that then matches 3–40
            // characters starting with a letter or digit is treated as a handle, and anything else
            // is tried as a shared link.
            String handle = value.replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            if (handle.matches("[a-z0-9][a-z0-9_-]{2,39}")) { hideKeyboard(); showPublicShelf(handle); }
            else if (openSharedShelf(new Intent(Intent.ACTION_VIEW, Uri.parse(value)))) hideKeyboard();
            else input.setError("Use um link do VLO Livros ou o @ do perfil.");
        };
        body.addView(button(forFriend ? "Encontrar perfil" : "Abrir", true, openProfile),
            lp(-1, d(48)));
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The keyboard's Go key runs the same action as the button.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) { openProfile.run(); return true; }
            return false;
        });
    }

    private String currentPublicHandle = "", currentPublicId = "";
    private int publicShelfGeneration = 0;

    private void showPublicShelf(String handle) {
        showPublicShelf(handle, "");
    }

    /** Opens a profile or one of its public shelves with the same paginated presentation. */
    private void showPublicShelf(String handle, String shelfId) {
        if (!flushSummary()) return;
        screen = "public-shelf";
        currentPublicHandle = handle;
        currentPublicId = shelfId;
        frame(true);
        LinearLayout body = scrollBody();
        body.addView(caption(shelfId.isEmpty() ? "PERFIL DE LEITURA" : "ESTANTE PÚBLICA"));
        gap(body, 13);
        LinearLayout profile = col(); profile.addView(txt("Abrindo este perfil…", 13, -10787239, false)); body.addView(profile);
        gap(body, 17);
        if (!shelfId.isEmpty()) {
            body.addView(button("Ver perfil e outras estantes públicas", false, () -> showPublicShelf(handle)), lp(-1, d(44)));
            gap(body, 10);
        }
        // A user does not get a friend request button on their own profile.
        if (!handle.equals(online.cachedUser().optString("handle"))) {
            body.addView(button("Enviar convite de amizade", false, () -> friendAction(handle, "request", false)), lp(-1, d(44)));
            gap(body, 10);
        }
        body.addView(button("Amigos e convites", false, () -> showFriends()), lp(-1, d(44)));
        gap(body, 22);
        LinearLayout books = col(); body.addView(books);
        TextView status = txt("Buscando leituras…", 13, -10787239, false); body.addView(status);
        gap(body, 15);
        Button more = button("Ver mais livros", false, () -> {});
        more.setVisibility(View.GONE);
        body.addView(more, lp(-1, d(46)));
        // Each shelf load takes a new generation number. Callbacks compare it with
        // publicShelfGeneration and drop their result once another profile or shelf has been
        // opened, so a late reply never draws into a screen that was replaced.
        int generation = ++publicShelfGeneration;
        loadPublicShelf(handle, shelfId, "", profile, books, status, more, generation);
    }

    private void loadPublicShelf(String handle, String shelfId, String cursor, LinearLayout profile,
                                 LinearLayout books, TextView status, Button more, int generation) {
        // The button stays disabled until the callback runs, which blocks a second request for the
        // same cursor.
        status.setText("Buscando leituras…"); more.setEnabled(false);
        online.shelf(handle, shelfId, cursor, new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject result) {
                // The screen check alone is not enough: opening another public shelf keeps screen
                // at "public-shelf". The generation check catches that case.
                if (!"public-shelf".equals(screen) || generation != publicShelfGeneration) return;
                JSONObject reader = result.optJSONObject("reader");
                if (reader == null) { status.setText("Este perfil não está disponível."); return; }
                // Only the first page (empty cursor) rebuilds the profile header and the shelf
                // cards. Later pages only append book cards below what is already shown.
                if (cursor.isEmpty()) {
                    JSONObject stats = reader.optJSONObject("stats");
                    profile.removeAllViews();
                    // Without stats, shelves and finished show 0 and the book count falls back to
                    // totalBooks.
                    profile.addView(profileHero(reader, stats == null ? 0 : stats.optInt("shelves"),
                        stats == null ? result.optInt("totalBooks") : stats.optInt("books"),
                        stats == null ? 0 : stats.optInt("finished"), false));
                    gap(profile, 13);
                    profile.addView(txt("Estantes e leituras públicas deste perfil.", 11, -10787239, false));
                    JSONObject openShelf = result.optJSONObject("shelf");
                    if (openShelf != null) {
                        gap(profile, 22); profile.addView(heading(openShelf.optString("name"), 27));
                        gap(profile, 8);
                        profile.addView(txt(result.optInt("totalBooks") + " livros"
                            + (openShelf.optString("description").isEmpty() ? "" : "\n\n" + openShelf.optString("description")), 13, -10787239, false));
                    }
                    JSONArray shelves = result.optJSONArray("shelves");
                    if (shelves != null) for (int i = 0; i < shelves.length(); i++) {
                        JSONObject shelf = shelves.optJSONObject(i); if (shelf == null) continue;
                        LinearLayout card = col(); pad(card, 20); card(card, -263, -2103849, 10);
                        card.addView(heading(shelf.optString("name"), 25)); gap(card, 8);
                        card.addView(txt(shelf.optInt("books") + " livros"
                            + (shelf.optString("description").isEmpty() ? "" : "\n\n" + shelf.optString("description")),
                            13, -10787239, false));
                        JSONArray top = shelf.optJSONArray("topBooks");
                        if (top != null && top.length() > 0) {
                            gap(card, 14); card.addView(txt("TOP 3 DESTA ESTANTE", 10, -14595268, true));
                            gap(card, 10); card.addView(publicTopThree(top, generation, () -> showPublicShelf(handle, shelf.optString("id"))));
                        }
                        gap(card, 15); Button open = button("Abrir esta estante", false, () -> showPublicShelf(handle, shelf.optString("id")));
                        card.addView(open, lp(-1, d(44))); books.addView(card); gap(books, 14);
                    }
                }
                JSONArray page = result.optJSONArray("books");
                if (page != null) for (int i = 0; i < page.length(); i++) {
                    JSONObject node = page.optJSONObject(i); if (node == null) continue;
                    books.addView(publicBookCard(node, generation)); gap(books, 14);
                }
                status.setText(books.getChildCount() == 0 ? "Nenhuma leitura pública por aqui." : "");
                // With org.json, optString on a JSON null returns the text "null". Checking isNull
                // first keeps a null cursor from showing the "more" button.
                String next = result.isNull("nextCursor") ? "" : result.optString("nextCursor", "");
                more.setEnabled(true); more.setText("Ver mais livros"); more.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
                // The listener is rebound on every page so the next click asks for the cursor just
                // returned. An empty cursor hides the button instead.
                more.setOnClickListener(v -> loadPublicShelf(handle, shelfId, next, profile, books, status, more, generation));
            }
            @Override public void failure(Exception error) {
                if (!"public-shelf".equals(screen) || generation != publicShelfGeneration) return;
                status.setText(error.getMessage()); more.setText("Tentar novamente"); more.setEnabled(true); more.setVisibility(View.VISIBLE);
                // A retry repeats the cursor that failed, so a failed later page does not reload
                // from the start or skip a page.
                more.setOnClickListener(v -> loadPublicShelf(handle, shelfId, cursor, profile, books, status, more, generation));
            }
        });
    }

    private View publicBookCard(JSONObject node, int generation) {
        LinearLayout card = col(); pad(card, 18); card(card, -263, -2103849, 10);
        // Only ranks 1 to 3 get a badge. A missing rank reads as 0 and gets none.
        int rank = node.optInt("rank", 0);
        if (rank >= 1 && rank <= 3) { card.addView(rankBadge(rank)); gap(card, 13); }
        LinearLayout row = row(); row.setGravity(Gravity.TOP);
        // A temporary Book carrying only id and title lets coverView draw its placeholder until
        // the public cover arrives.
        LibraryDb.Book placeholder = new LibraryDb.Book(); placeholder.id = node.optString("id");
        placeholder.title = node.optString("title");
        ImageView cover = coverView(placeholder, 63, 94); row.addView(cover);
        LinearLayout meta = col(); LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(0, -2, 1f); metaParams.leftMargin = d(15); row.addView(meta, metaParams);
        meta.addView(heading(node.optString("title"), 23)); gap(meta, 7); meta.addView(txt(node.optString("author", "Autor não informado"), 12, -10787239, false));
        gap(meta, 10); double rating = node.optDouble("rating", 0);
        // Ratings use the pt-BR locale, so 4.5 is shown as "4,5 de 5".
        meta.addView(txt(rating > 0 ? "★ " + String.format(new Locale("pt", "BR"), "%.1f", rating) + " de 5" : "Sem avaliação pública",
            12, rating > 0 ? -8758236 : -10787239, rating > 0));
        card.addView(row); gap(card, 15);
        String review = node.optString("review", "");
        if (review.isEmpty()) {
            card.addView(txt("Esta leitura ainda não tem uma resenha pública.", 12, -10787239, false));
        } else {
            TextView excerpt = txt(review, 16, -14734042, false); excerpt.setTypeface(serifItalic); excerpt.setMaxLines(6);
            excerpt.setLineSpacing(d(4), 1f); card.addView(excerpt); gap(card, 14);
            card.addView(button("Ler resenha completa", false, () -> {
                LinearLayout content = col(); content.addView(heading(node.optString("title"), 25)); gap(content, 15);
                TextView full = txt(review, 17, -14734042, false); full.setTypeface(serifItalic); full.setTextIsSelectable(true);
                full.setLineSpacing(d(5), 1f); content.addView(full);
                new AlertDialog.Builder(this).setTitle("Resenha").setView(dialogScroll(content)).setPositiveButton("Fechar", null).show();
            }), lp(-1, d(42)));
        }
        String imageKey = node.optString("cover", "");
        if (!imageKey.isEmpty()) {
            // The "public:" prefix keeps covers from other profiles apart from any other entries
            // in the shared image cache.
            Bitmap cached = images.get("public:" + imageKey);
            if (cached != null) cover.setImageBitmap(cached);
            else online.publicCover(imageKey, new OnlineClient.Callback<Bitmap>() {
                @Override public void success(Bitmap result) {
                    // A cover that arrives for a screen or generation that is gone, or for a view
                    // no longer attached, is neither cached nor shown. It is recycled because
                    // nothing else holds it.
                    if (isDestroyed() || !"public-shelf".equals(screen)
                            || generation != publicShelfGeneration || !cover.isAttachedToWindow()) { result.recycle(); return; }
                    images.put("public:" + imageKey, result);
                    cover.setImageBitmap(result);
                }
                @Override public void failure(Exception error) { /* keep the placeholder */ }
            });
        }
        return card;
    }

    /** Edits the user's rating, review and the review's public visibility. */
    private void editReview(String id) {
        LibraryDb.Book book = db.book(id); if (book == null) return;
        LinearLayout content = col();
        content.addView(heading(book.title, 23)); gap(content, 12);
        content.addView(txt("O que essa leitura deixou em você?", 13, -10787239, false));
        gap(content, 16);
        RatingBar stars = new RatingBar(this); stars.setProgressTintList(ColorStateList.valueOf(-8758236));
        // Half-star steps allow ratings from 0 to 5 in 0.5 increments.
        stars.setNumStars(5); stars.setStepSize(0.5f); stars.setRating((float) book.rating);
        content.addView(stars, lp(-2, -2)); gap(content, 14);
        EditText review = input("Escreva sua resenha…", false); review.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        review.setMinLines(5); review.setGravity(Gravity.TOP); review.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});
        review.setText(book.review); labelInput(content, "Sua resenha", review);
        CheckBox publish = new CheckBox(this);
        publish.setText("Mostrar a avaliação e a resenha nas estantes públicas que contêm este livro");
        publish.setTextColor(-14734042); publish.setTextSize(12); publish.setChecked(book.reviewPublic);
        content.addView(publish); gap(content, 12);
        content.addView(txt("Seu resumo e suas notas são pessoais e não aparecem para visitantes.", 11, -10787239, false));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Minha avaliação").setView(dialogScroll(content))
                .setNegativeButton("Cancelar", null)
                .setNeutralButton("Compartilhar texto", null)
                .setPositiveButton("Salvar", null)
                .create();
        // AlertDialog buttons exist only after show(). Replacing their click listeners also stops
        // the automatic dismiss, so the dialog stays open when saving fails.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> guard(() -> {
            // The book is read again at save time so fields changed elsewhere since the dialog
            // opened are kept. Only rating, review and visibility are overwritten.
            LibraryDb.Book fresh = db.book(id); fresh.rating = stars.getRating();
            fresh.review = review.getText().toString().trim(); fresh.reviewPublic = publish.isChecked();
            db.save(fresh); dialog.dismiss(); showBook(id, bookTab); say("Avaliação e resenha salvas.");
        }));
        // Sharing uses the current unsaved stars and text, but the title and author as they were
        // when the dialog opened.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> shareText(book.title
            + (book.author.isEmpty() ? "" : " — " + book.author) + "\n"
            + (stars.getRating() > 0 ? stars.getRating() + " de 5 estrelas\n" : "") + "\n"
            + review.getText().toString().trim() + "\n\nVLO Livros"));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The updater sees every result first and consumes the ones it requested.
        if (updater != null && updater.result(request, result)) return;
        // A cancelled camera capture deletes its pending photo file.
        if (request == REQ_CAMERA) {
            if (result == RESULT_OK && bookEditor != null && bookEditor.cameraPhoto != null)
                bookEditor.readScan(Uri.fromFile(bookEditor.cameraPhoto));
            else if (bookEditor != null && bookEditor.cameraPhoto != null) {
                bookEditor.cameraPhoto.delete(); bookEditor.cameraPhoto = null;
            }
            return;
        }
        if (request == REQ_COVER_SCAN) {
            if (result == RESULT_OK && data != null && data.getData() != null && bookEditor != null)
                bookEditor.readScan(data.getData());
            return;
        }
        // The remaining requests all need a successful pick that carries a content Uri. Anything
        // else is ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        guard(() -> {
            try {
                if (request == REQ_AVATAR) {
                    if (profileEditor == null)
                        throw new IllegalStateException("Abra Editar perfil novamente para escolher a foto.");
                    profileEditor.accept(saveAvatar(uri));
                } else if (request == REQ_COVER) {
                    // The "@editor" marker sends the cover to the open book editor rather than to
                    // a saved book. It is stored only when the book is saved.
                    if (!"@editor".equals(pickBookId)) applyCover(pickBookId, saveCover(uri));
                    else {
                        if (bookEditor == null) throw new IllegalStateException("Abra o cadastro novamente para escolher a capa.");
                        bookEditor.accept(saveCover(uri));
                        say("Capa escolhida. Salve o livro para confirmar.");
                    }
                } else if (request == REQ_BACKUP_OUT) {
                    // The backup JSON is built before the file is opened. A failure while building
                    // therefore leaves the target untouched.
                    JSONObject backup = backup();
                    // Mode "wt" truncates the target, so a shorter backup leaves no tail of an
                    // older, longer file.
                    try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IllegalStateException("Não foi possível abrir o arquivo.");
                        output.write(backup.toString(2).getBytes(StandardCharsets.UTF_8));
                    }
                    say("Cópia de segurança salva.");
                } else if (request == REQ_RESTORE) {
                    // The backup is read under the size cap, parsed and validated before anything
                    // is shown. Local data is replaced only after the user confirms.
                    byte[] bytes = readBytes(getContentResolver().openInputStream(uri), LIMIT_BACKUP);
                    JSONObject backup = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    validateBackup(backup);
                    new AlertDialog.Builder(this).setTitle("Restaurar sua estante?")
                            .setMessage("Este backup tem " + backup.getJSONArray("books").length()
                                + " livros e substituirá os " + db.books(0).size() + " livros atuais. "
                                + "Exporte uma cópia antes se quiser preservar as duas versões.")
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Restaurar", (dialog, which) -> guard(() -> {
                                try { restoreWithPrivacy(backup); } catch (Exception e) { fail(e); } }))
                            .show();
                }
            } catch (Exception e) { throw new IllegalStateException(e.getMessage() == null
                ? "Não foi possível abrir este arquivo." : e.getMessage(), e); }
        });
    }

    private void restoreWithPrivacy(JSONObject backup) throws Exception {
        // Filter and search are reset so restored books are not hidden by criteria left over from
        // before.
        Runnable replace = () -> guard(() -> { try { restore(backup); filter = "all"; query = "";
            showHome(); say("Livros e estantes restaurados como privados."); } catch (Exception e) { fail(e); } });
        // When any shelf is public, the online copy is hidden before local data is replaced. If
        // hiding fails, restore never runs and local books stay as they were.
        if (!hasPublicShelves()) { replace.run(); return; }
        online.hideAll(new OnlineClient.Callback<Boolean>() {
            @Override public void success(Boolean ignored) { replace.run(); }
            @Override public void failure(Exception e) { onlineError(e); }
        });
    }

    private byte[] readBytes(InputStream input, int limit) throws Exception {
        if (input == null) throw new IllegalStateException("Não foi possível abrir o arquivo.");
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each write, so the buffer never grows past the limit. A
                // file of exactly the limit is accepted. The message divides back to whole MB, so
                // 40 << 20 prints 40.
                if (output.size() + read > limit) throw new IllegalArgumentException(
                    "O arquivo ultrapassa o limite de " + (limit / (1024 * 1024)) + " MB.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally { input.close(); }
    }
}
