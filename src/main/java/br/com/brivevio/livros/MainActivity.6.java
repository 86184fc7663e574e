package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private LibraryDb db;
    private OnlineClient online;
    private LinearLayout list;
    private String screen = "home";
    /**
     * The limit is in bytes, not entries, because sizeOf returns each bitmap's byte count. A
     * 512×512 ARGB_8888 bitmap takes 1 MiB, so about 16 of them fit before the oldest is evicted.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private String lastOnlineError = "";
    private String lastPublishError = "";
    private ProfileEditor profileEditor;
    /**
     * Holds the ids of shelves with a publish or make-private request in flight; each id is
     * removed in both callbacks.
     */
    private final HashSet<String> shelfActions = new HashSet<>();
    private int avatarGeneration = 0;
    private void editShelf(LibraryDb.Shelf existing) {
        LibraryDb.Shelf shelf = existing == null ? new LibraryDb.Shelf() : existing;
        // A new shelf starts with no books; this set changes only through "Usar seleção" and is
        // what saveShelf receives.
        HashSet<String> selected = existing == null ? new HashSet<>() : db.members(shelf.id);
        LinearLayout body = col();
        EditText name = input("Nome da estante", false); name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        name.setText(shelf.name); labelInput(body, "Nome", name);
        EditText description = input("Sobre esta estante (opcional)", false);
        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        description.setText(shelf.description); labelInput(body, "Descrição", description);
        if (!shelf.library()) {
            // The placeholder action is replaced on the next line, because the listener needs the
            // button itself to update its count label.
            Button choose = button("Escolher livros · " + selected.size(), false, () -> {});
            choose.setOnClickListener(v -> {
                ArrayList<LibraryDb.Book> books = db.books(1);
                String[] titles = new String[books.size()]; boolean[] on = new boolean[books.size()];
                // The dialog edits a copy. Cancel leaves selected untouched, and only "Usar
                // seleção" copies the choices back.
                HashSet<String> temp = new java.util.HashSet<>(selected);
                for (int i = 0; i < books.size(); i++) {
                    titles[i] = books.get(i).title + (books.get(i).author.isEmpty() ? "" : " — " + books.get(i).author);
                    on[i] = temp.contains(books.get(i).id);
                }
                new AlertDialog.Builder(this).setTitle("Livros desta estante")
                    .setMultiChoiceItems(titles, on, (d, which, checked) -> {
                        // The which index refers to the books list read when the dialog opened,
                        // the same order as titles and on.
                        String bookId = books.get(which).id;
                        if (checked) temp.add(bookId); else temp.remove(bookId);
                    })
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Usar seleção", (d, which) -> {
                        selected.clear(); selected.addAll(temp); choose.setText("Escolher livros · " + selected.size());
                    }).show();
            });
            body.addView(choose, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46))); gap(body, 14);
        }
        body.addView(txt(existing == null
            ? "A nova estante começa privada. Depois de salvar, toque em Compartilhar se quiser receber visitas." :
            shelf.isPublic() ? "As mudanças serão enviadas ao seu link quando houver conexão."
                : "Esta estante continua privada. Você decide quando compartilhar.", 12, 0xFF5B6659, false));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(existing == null ? "Criar estante" : "Editar estante")
            .setView(dialogScroll(body)).setNegativeButton("Cancelar", null).setPositiveButton("Salvar estante", null).create();
        dialog.show();
        // The click listener is replaced after show(), because the dialog's buttons exist only
        // from then on. The default positive listener would close the dialog even when the name is
        // blank; this one keeps it open to show the error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> guard(() -> {
            // A name made only of spaces counts as empty; the saved name and description are
            // trimmed.
            if (name.getText().toString().trim().isEmpty()) { name.setError("Dê um nome à sua estante."); return; }
            shelf.name = name.getText().toString().trim(); shelf.description = description.getText().toString().trim();
            db.saveShelf(shelf, selected); dialog.dismiss(); showMyShelf(shelf.id); say("Estante salva.");
        }));
    }
    private void chooseBookShelves(String bookId) {
        ArrayList<LibraryDb.Shelf> shelves = new ArrayList<>();
        // The shelf for which library() is true is left out; books are added to it by other means.
        for (LibraryDb.Shelf shelf : db.shelves()) if (!shelf.library()) shelves.add(shelf);
        if (shelves.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Organize suas leituras")
                .setMessage("Crie uma estante e escolha os livros que quer colocar nela. Um livro pode ficar em mais de uma estante.")
                .setNegativeButton("Depois", null).setPositiveButton("Criar estante", (d, w) -> editShelf(null)).show();
            return;
        }
        String[] names = new String[shelves.size()]; boolean[] on = new boolean[shelves.size()];
        for (int i = 0; i < shelves.size(); i++) { names[i] = shelves.get(i).name + (shelves.get(i).isPublic() ? " · Pública" : " · Privada"); on[i] = db.members(shelves.get(i).id).contains(bookId); }
        // Checks are written into on in place; on[i] matches shelves.get(i) when saving.
        new AlertDialog.Builder(this).setTitle("Estantes deste livro").setMultiChoiceItems(names, on, (d, which, checked) -> on[which] = checked)
            .setNegativeButton("Cancelar", null).setPositiveButton("Salvar", (d, w) -> guard(() -> {
                for (int i = 0; i < shelves.size(); i++) {
                    // Membership is read again at save time, and a shelf is written only when this
                    // book's membership actually changed.
                    LibraryDb.Shelf shelf = shelves.get(i); HashSet<String> ids = db.members(shelf.id); boolean was = ids.contains(bookId);
                    if (on[i]) ids.add(bookId); else ids.remove(bookId); if (was != on[i]) db.saveShelf(shelf, ids);
                }
                say("Estantes atualizadas.");
            })).show();
    }
    private void shareShelf(String id) {
        LibraryDb.Shelf shelf = db.shelf(id);
        // This check only avoids opening the dialog again while a request for this shelf is
        // running; the reservation happens inside publishAndShare.
        if (shelf == null || shelfActions.contains(id)) return;
        Runnable publishAndShare = () -> ensureProfile(() -> {
            // The add is what reserves the shelf. ensureProfile and the confirmation dialog can
            // run this later, after another request for the same id has started, and add returns
            // false in that case, so only one publish per shelf is in flight.
            if (!shelfActions.add(id)) return;
            say("Preparando seu link…");
            online.publishShelf(id, new OnlineClient.Callback<JSONObject>() {
                @Override public void success(JSONObject value) {
                    // The id is released on success and on failure alike, so the shelf can always
                    // be shared again afterwards.
                    shelfActions.remove(id); lastPublishError = ""; refreshShelfScreen();
                    shareText("Conheça “" + value.optString("name") + "”, minha estante no VLO Livros:\n" + value.optString("url"));
                }
                @Override public void failure(Exception error) {
                    shelfActions.remove(id); lastPublishError = error.getMessage(); refreshShelfScreen();
                    onlineError(error);
                }
            });
        });
        // A shelf that is already public is republished and shared without asking again.
        if (shelf.isPublic()) { publishAndShare.run(); return; }
        new AlertDialog.Builder(this).setTitle("Compartilhar “" + shelf.name + "”?")
            .setMessage("Esta estante ficará pública com " + shelf.count + " livros. Quem receber o link poderá vê-la e visitar suas outras estantes públicas. Capas, títulos, situação, ordem, Top 3 e resenhas liberadas aparecerão no seu perfil. Estantes privadas, notas, resumos e páginas continuam só seus.")
            .setNegativeButton("Cancelar", null).setPositiveButton("Tornar pública e compartilhar", (d, w) -> publishAndShare.run()).show();
    }
    private void privatizeShelf(String id) {
        if (shelfActions.contains(id)) return;
        new AlertDialog.Builder(this).setTitle("Tornar esta estante privada?")
            .setMessage("O link deixará de abrir esta estante depois que a alteração for confirmada pela internet. As outras estantes mantêm a privacidade que você escolheu.")
            .setNegativeButton("Cancelar", null).setPositiveButton("Tornar privada", (d, w) -> {
                // Same reservation as in shareShelf: two taps on the dialog button send only one
                // makePrivate request while the first is pending.
                if (!shelfActions.add(id)) return;
                online.makePrivate(id, new OnlineClient.Callback<Boolean>() {
                    @Override public void success(Boolean value) { shelfActions.remove(id); refreshShelfScreen(); say("Estante privada. O link foi desativado."); }
                    @Override public void failure(Exception error) { shelfActions.remove(id); onlineError(error); }
                });
            }).show();
    }
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
    private void showProfileEditor(boolean changePhoto) {
        // A profile is made first, then the editor opens again through the same call with the same
        // photo flag.
        if (!online.sharingReady()) { ensureProfile(() -> showProfileEditor(changePhoto)); return; }
        profileEditor = new ProfileEditor(); profileEditor.render(); if (changePhoto) profileEditor.pickPhoto();
    }
    private FrameLayout avatarBadge(JSONObject source, int sizeDp) {
        return avatarBadge(source, sizeDp, null, false);
    }
    private FrameLayout avatarBadge(JSONObject source, int sizeDp, File selectedPhoto, boolean ignoreStoredAvatar) {
        FrameLayout frame = new FrameLayout(this); frame.setLayoutParams(lp(d(sizeDp), d(sizeDp)));
        GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL);
        shape.setColor(0xFFE3ECE2); shape.setStroke(d(2), 0xFF848C80); frame.setBackground(shape); frame.setClipToOutline(true);
        // The initials scale with the badge: 104 dp gives text size 34.
        TextView initialsView = txt(initials(source.optString("name", "Leitor")), sizeDp / 3, 0xFF214B3C, true);
        initialsView.setGravity(Gravity.CENTER); frame.addView(initialsView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView photo = new ImageView(this); photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setContentDescription("Foto de perfil de " + source.optString("name", "Leitor"));
        photo.setVisibility(View.GONE); frame.addView(photo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A chosen local photo takes priority and always ends here. If it fails to decode, the
        // initials stay visible and the stored avatar is not loaded.
        if (selectedPhoto != null && selectedPhoto.exists()) {
            Bitmap selected = BitmapFactory.decodeFile(selectedPhoto.getAbsolutePath());
            if (selected != null) { photo.setImageBitmap(selected); photo.setVisibility(View.VISIBLE); }
            return frame;
        }
        // With ignoreStoredAvatar the path is empty, so the badge shows only the initials.
        String storagePath = ignoreStoredAvatar ? "" : source.optString("avatar");
        if (storagePath.isEmpty()) return frame;
        // The "avatar:" prefix keeps avatar entries apart from any other key stored in the same
        // cache.
        Bitmap cached = images.get("avatar:" + storagePath);
        if (cached != null) { photo.setImageBitmap(cached); photo.setVisibility(View.VISIBLE); return frame; }
        // The generation is read before the request; a result is applied only if the value is
        // unchanged when it arrives.
        int generation = avatarGeneration;
        online.avatar(storagePath, new OnlineClient.Callback<Bitmap>() {
            @Override public void success(Bitmap value) {
                // Discard results that arrive after the screen or the profile photo changed.
                if (isDestroyed() || generation != avatarGeneration || !frame.isAttachedToWindow()) { value.recycle(); return; }
                images.put("avatar:" + storagePath, value); photo.setImageBitmap(value); photo.setVisibility(View.VISIBLE);
            }
            @Override public void failure(Exception ignored) {}
        });
        return frame;
    }
    private String initials(String name) {
        // Whitespace alone trims to "", and split then yields a single empty word, so "V" is
        // returned. Otherwise the first code point of the first and last words is used, so a
        // surrogate pair stays whole: "ana maria souza" gives "AS".
        String[] words = name.trim().split("\\s+"); if (words.length == 0 || words[0].isEmpty()) return "V";
        String value = new String(Character.toChars(words[0].codePointAt(0)));
        if (words.length > 1) value += new String(Character.toChars(words[words.length - 1].codePointAt(0)));
        // Uppercasing is fixed to pt-BR, so the result does not depend on the device locale.
        return value.toUpperCase(new Locale("pt", "BR"));
    }
    private View profileHero(JSONObject user, int publicShelves, int books, int read, boolean account) {
        LinearLayout hero = col(); pad(hero, 24); card(hero, 0xFFFFFEF9, 0, 22);
        LinearLayout row = row(); row.setGravity(Gravity.CENTER); FrameLayout avatar = avatarBadge(user, 104); row.addView(avatar);
        hero.addView(row); if (account) { avatar.setOnClickListener(view -> showProfileEditor(true)); avatar.setFocusable(true); avatar.setContentDescription("Alterar minha foto de perfil"); }
        gap(hero, 20); TextView title = heading(user.optString("name", "Leitor"), 30); title.setTextColor(0xFF1F2D26); title.setGravity(Gravity.CENTER); hero.addView(title);
        gap(hero, 10); TextView handle = txt("@" + user.optString("handle"), 13, 0xFF5B6659, true); handle.setGravity(Gravity.CENTER);
        handle.setTextIsSelectable(true); hero.addView(handle);
        String biography = user.optString("bio"); if (!biography.isEmpty()) { gap(hero, 17); TextView text = txt(biography, 14, 0xFF1F2D26, false); text.setGravity(Gravity.CENTER); hero.addView(text); }
        gap(hero, 24); View line = new View(this); line.setBackgroundColor(0xFFDFE5D7); hero.addView(line, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(1))); gap(hero, 21);
        // Above 1.4× font scale the three counters are stacked vertically instead of sharing one
        // row.
        boolean accessibleStats = getResources().getConfiguration().fontScale > 1.4f;
        LinearLayout stats = accessibleStats ? col() : row();
        // The owner sees all shelves counted (showAccount passes db.shelves().size()); visitors
        // see the label "Públicas".
        String[] labels = {account ? "Estantes" : "Públicas", "Livros", "Lidos"}; int[] counts = {publicShelves, books, read};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout item = col(); item.setGravity(Gravity.CENTER);
            TextView count = heading(String.valueOf(counts[i]), 28); count.setTextColor(0xFF1F2D26); item.addView(count);
            gap(item, 6); item.addView(txt(labels[i], 12, 0xFF5B6659, false));
            stats.addView(item, accessibleStats ? lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (accessibleStats) gap(stats, 12);
        }
        hero.addView(stats); return hero;
    }
    private void showAccount() { showAccount(true); }
    private void showAccount(boolean fetchProfile) {
        // When flushSummary returns false, the current screen stays and nothing is rebuilt.
        if (!flushSummary()) return; screen = "account"; frame(true); LinearLayout page = scrollBody();
        page.addView(caption("SEU PERFIL DE LEITURA")); gap(page, 14);
        if (!online.sharingReady()) {
            page.addView(heading("Um espaço com a sua cara.", 31)); gap(page, 16);
            page.addView(txt("Um perfil, várias estantes. Escolha quais leituras quer mostrar, compartilhe por link e faça amizades por convite.", 14, 0xFF5B6659, false));
            // The local profile button is hidden when a Google login is required; only the Google
            // option remains.
            gap(page, 20); if (!online.needsGoogleLogin()) page.addView(button("Criar meu perfil", true, () -> ensureProfile(() -> showProfileEditor(false))), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(48)));
            gap(page, 12); page.addView(button("Conectar com Google", false, this::connectGoogle), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46))); gap(page, 15);
            page.addView(txt("Suas estantes começam privadas. Você escolhe o que compartilhar.", 12, 0xFF5B6659, false));
        } else {
            JSONObject user = online.cachedUser();
            ArrayList<LibraryDb.Book> all = db.books(0);
            int finished = 0; for (LibraryDb.Book book : all) if ("finished".equals(book.status)) finished++;
            page.addView(profileHero(user, db.shelves().size(), all.size(), finished, true)); gap(page, 17);
            Button edit = button("Editar perfil", true, () -> showProfileEditor(false));
            page.addView(edit, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(47))); gap(page, 14);
            LinearLayout main = col(); main.addView(button("Minhas estantes", false, this::showShelves), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); gap(main, 8);
            main.addView(button("Amigos e convites", false, this::showFriends), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); page.addView(main); gap(page, 11);
            page.addView(button("Compartilhar meu perfil", false, () -> {
                if (!hasPublicShelves()) { say("Compartilhe pelo menos uma estante para receber visitas no seu perfil."); showShelves(); return; }
                shareText("Minhas estantes e resenhas no VLO Livros:\n" + online.cachedUser().optString("shelfUrl"));
            }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46))); gap(page, 17);
            page.addView(txt("Aqui você vê toda a sua biblioteca. Quem visita seu perfil vê apenas as estantes públicas e os livros delas.", 12, 0xFF5B6659, false));
            gap(page, 18); page.addView(heading("Minhas grades e Top 3", 25)); gap(page, 10);
            page.addView(txt("Os três primeiros livros de cada estante são o seu Top 3. Abra uma grade para segurar e arrastar. Só os destaques das estantes públicas aparecem para as visitas.",
                12, 0xFF5B6659, false)); gap(page, 15);
            for (LibraryDb.Shelf shelf : db.shelves()) {
                LinearLayout row = col(); pad(row, 15); card(row, 0xFFFFFEF9, 0xFFDFE5D7, 10);
                row.addView(pill(shelf.isPublic() ? "Pública · aparece no perfil" : "Privada · só você", shelf.isPublic()));
                gap(row, 10); row.addView(heading(shelf.name, 23)); gap(row, 12);
                ArrayList<LibraryDb.Book> top = db.shelfBooks(shelf.id); row.addView(top.isEmpty()
                    ? txt("Adicione livros para montar seu Top 3.", 12, 0xFF5B6659, false) : localTopThree(top));
                gap(row, 12); row.addView(button("Organizar grade", false, () -> showMyShelf(shelf.id)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
                page.addView(row); gap(page, 14);
            }
            gap(page, 7); TextView status;
            if (online.canSync()) status = txt("Conectado com Google", 12, 0xFF214B3C, true);
            else {
                String message;
                if (online.googleEnabled()) { page.addView(button("Conectar com Google", false, this::connectGoogle), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46))); gap(page, 9); message = "Conecte sua conta para levar o perfil e a biblioteca a outro celular."; }
                else message = "Perfil vinculado a este celular. Antes de desinstalar, torne as estantes privadas ou exclua seu perfil online.";
                status = txt(message, 11, 0xFF5B6659, false);
            }
            page.addView(status); gap(page, 19);
            page.addView(button("Conta e privacidade", false, this::accountOptions), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
        }
        gap(page, 12); page.addView(button("Abrir perfil ou estante por link", false, this::showCommunity), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
        // Only a call with fetchProfile set asks the server again. The success path re-renders
        // with false, so a refresh cannot trigger another refresh, and it re-renders only while
        // the account screen is still showing.
        if (fetchProfile && online.sharingReady()) online.refreshProfile(new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject ignored) { if ("account".equals(screen)) showAccount(false); }
            @Override public void failure(Exception error) { lastOnlineError = error.getMessage(); }
        });
    }
    private void accountOptions() {
        String[] connected = {"Sincronizar biblioteca agora", "Sair da conta", "Privacidade", "Excluir meu perfil online"};
        String[] disconnected = {"Privacidade", "Excluir meu perfil online"};
        // The two lists have different lengths, so the handler matches on the item text instead of
        // its index.
        String[] items = online.canSync() ? connected : disconnected;
        new AlertDialog.Builder(this).setTitle("Conta e privacidade").setItems(items, (dialog, which) -> {
            String item = items[which];
            if (item.startsWith("Sincronizar")) syncOnline(true);
            else if (item.equals("Privacidade")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacidade")));
            else if (item.equals("Sair da conta")) new AlertDialog.Builder(this).setTitle("Sair desta conta?")
                .setMessage("Os livros continuam neste celular. Os links públicos permanecem ativos; para fechá-los, torne as estantes privadas antes de sair.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Sair", (d, w) -> online.logout(new OnlineClient.Callback<Boolean>() {
                    // The cache is cleared whether or not logout succeeds, so avatars fetched
                    // under the previous account are not reused.
                    @Override public void success(Boolean value) { images.evictAll(); showAccount(false); } @Override public void failure(Exception error) { images.evictAll(); showAccount(false); }
                })).show();
            else new AlertDialog.Builder(this).setTitle("Excluir seu perfil online?")
                .setMessage("Sua foto, estantes públicas, links, amizades e dados online serão excluídos. Os livros e backups deste celular permanecem. Esta ação não pode ser desfeita.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Excluir perfil", (d, w) -> online.deleteAccount(new OnlineClient.Callback<Boolean>() {
                    // Unlike logout, the cache is cleared only after the deletion is confirmed.
                    @Override public void success(Boolean value) { images.evictAll(); showAccount(false); say("Perfil excluído. Seus livros continuam neste celular."); }
                    @Override public void failure(Exception error) { onlineError(error); }
                })).show();
        }).setNegativeButton("Fechar", null).show();
    }
}
