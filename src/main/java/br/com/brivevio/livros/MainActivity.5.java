package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.util.LruCache;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private LibraryDb db;
    private OnlineClient online;
    private EditText summaryEdit;
    private AppUpdater updater;
    private String screen = "home";
    private String currentBookId = null;
    private String bookTab = "reading";
    private boolean gridDragging = false;
    private boolean syncing = false;
    /**
     * The cache budget is counted in bytes because sizeOf returns getByteCount, so 16 * 1024 *
     * 1024 = 16,777,216 bytes. At 4 bytes per pixel, a 500x750 cover takes 1,500,000 bytes, and
     * about 11 of them fit before the oldest is evicted.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };
    private String lastOnlineError = "";
    private String currentShelfId = "library";
    private String lastPublishError = "";

    private void showNotificationSettings() {
        if (!flushSummary()) return;
        screen = "notifications";
        frame(true);
        LinearLayout c = scrollBody();
        c.addView(caption("FIQUE POR DENTRO"));
        gap(c, 12);
        c.addView(heading("Notificações.", 31));
        gap(c, 17);
        c.addView(txt("Receba avisos de pedidos de amizade, livros sugeridos por amigos e novas versões do VLO Livros.", 14, -10787239, false));
        gap(c, 21);
        SharedPreferences p = AppNotifications.prefs(this);
        CheckBox friends = new CheckBox(this);
        friends.setText("Pedidos de amizade");
        friends.setTextColor(-14734042);
        friends.setTextSize(15);
        friends.setMinHeight(d(52));
        // Each box is checked from the stored preference before its listener is attached, so
        // restoring the state does not write prefs or reschedule.
        friends.setChecked(p.getBoolean("friends", true));
        c.addView(friends, lp(-1, -2));
        CheckBox recommendations = new CheckBox(this);
        recommendations.setText("Sugestões de leitura de amigos");
        recommendations.setTextColor(-14734042);
        recommendations.setTextSize(15);
        recommendations.setMinHeight(d(52));
        recommendations.setChecked(p.getBoolean("recommendations", true));
        c.addView(recommendations, lp(-1, -2));
        recommendations.setOnCheckedChangeListener((b, on) -> {
            // apply() updates the in-memory preferences at once, so the schedule call below
            // already sees the new value.
            p.edit().putBoolean("recommendations", on).apply();
            if (!on) AppNotifications.dismissRecommendations(this);
            AppNotifications.schedule(this);
            if (on) { AppNotifications.ask(this, true); AppNotifications.checkSoon(this, true); }
        });
        CheckBox updates = new CheckBox(this);
        updates.setText("Atualizações do aplicativo");
        updates.setTextColor(-14734042);
        updates.setTextSize(15);
        updates.setMinHeight(d(52));
        updates.setChecked(p.getBoolean("updates", true));
        c.addView(updates, lp(-1, -2));
        friends.setOnCheckedChangeListener((b, on) -> {
            p.edit().putBoolean("friends", on).apply();
            // Turning friends off also clears any notification already shown under id 201.
            if (!on) getSystemService(NotificationManager.class).cancel(201);
            AppNotifications.schedule(this);
            if (on) { AppNotifications.ask(this, true); AppNotifications.checkSoon(this, true); }
        });
        updates.setOnCheckedChangeListener((b, on) -> {
            p.edit().putBoolean("updates", on).apply();
            // Turning updates off also clears any notification already shown under id 202.
            if (!on) getSystemService(NotificationManager.class).cancel(202);
            AppNotifications.schedule(this);
            if (on) { AppNotifications.ask(this, true); AppNotifications.checkSoon(this, true); }
        });
        gap(c, 16);
        // Permission state is read only when the screen is built. The text and button label stay
        // as they are until the screen is shown again.
        c.addView(txt(AppNotifications.allowed(this) ? "Notificações permitidas no Android." : "Permita as notificações no Android para receber os avisos.", 12, -10787239, false));
        gap(c, 14);
        c.addView(button(AppNotifications.allowed(this) ? "Configurar no Android" : "Permitir notificações", true, () -> {
            if (AppNotifications.allowed(this)) AppNotifications.systemSettings(this);
            else AppNotifications.ask(this, true);
        }), lp(-1, d(48)));
        gap(c, 10);
        c.addView(button("Verificar agora", false, () -> {
            AppNotifications.ask(this, true);
            AppNotifications.checkSoon(this, true);
            say("Verificação solicitada. Novidades aparecerão nas notificações.");
        }), lp(-1, d(47)));
        gap(c, 19);
        c.addView(txt("Os avisos dependem de internet. A verificação em segundo plano acontece aproximadamente a cada 15 minutos e pode ser adiada pela economia de bateria do Android. Com o app aberto, a verificação é mais frequente. As atualizações precisam ser instaladas por você.", 12, -10787239, false));
    }

    private void showSettings() {
        // This screen tells the user why it did not open; the other screens return silently when
        // the summary cannot be saved.
        if (!flushSummary()) { say("Seu resumo ainda não foi salvo. Tente novamente."); return; }
        screen = "settings";
        frame(true);
        LinearLayout c = scrollBody();
        c.addView(caption("DO SEU JEITO"));
        gap(c, 11);
        c.addView(heading("Seu VLO Livros.", 31));
        gap(c, 16);
        c.addView(button("Meu perfil, estantes e amigos", true, () -> showAccount()), lp(-1, d(48)));
        gap(c, 10);
        c.addView(button("Notificações de amigos e atualizações", false, () -> showNotificationSettings()), lp(-1, d(48)));
        gap(c, 10);
        c.addView(button("Verificar atualizações", false, () -> updater.check(true)), lp(-1, d(48)));
        gap(c, 13);
        c.addView(txt("Um livro, uma planta e um V.\nLeitura que cria raízes.", 14, -10787239, false));
        gap(c, 25);
        LinearLayout local = col(); pad(local, 20); card(local, -263, -2103849, 10);
        local.addView(txt("Sua estante, sempre com você", 15, -14734042, true)); gap(local, 11);
        local.addView(txt("Livros, resumos, capas e notas ficam no celular e funcionam sem internet. Crie estantes separadas e escolha quais deseja compartilhar. Seu perfil mostra apenas as públicas. As amizades dependem de convite e aceite. Resumos e notas são sempre pessoais. A conexão Google permite sincronizar os livros entre aparelhos quando estiver disponível. A busca de capas consulta Google Books e Open Library. Você também pode escolher uma imagem da galeria.", 12, -10787239, false)); c.addView(local);
        gap(c, 24);
        c.addView(txt("Cópia de segurança", 16, -14734042, true)); gap(c, 9);
        c.addView(txt("Exporte uma cópia antes de trocar de celular ou desinstalar o aplicativo. O backup inclui suas imagens, páginas, resumos e notas.", 12, -10787239, false));
        gap(c, 18);
        c.addView(button("Exportar backup", true, () -> {
            flushSummary();
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/json");
            // Locale.ROOT keeps the date in the file name as ASCII yyyy-MM-dd, whatever the device
            // locale.
            i.putExtra(Intent.EXTRA_TITLE, "VLO-Livros-backup-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json");
            // The chosen document comes back through onActivityResult under request code 102, so
            // that code must stay in step with the result handler.
            startActivityForResult(i, 102);
        }), lp(-1, d(47)));
        gap(c, 11);
        c.addView(button("Importar backup", false, () -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/plain", "application/octet-stream"});
            startActivityForResult(i, 103);
        }), lp(-1, d(47)));
        gap(c, 25);
        c.addView(txt("A estante começa vazia. Ao adicionar um livro, escolha uma capa sugerida, use sua galeria ou deixe a capa padrão. As sugestões podem ser de outra edição; confira antes de escolher.", 11, -10787239, false));
        gap(c, 18);
        c.addView(button("Privacidade e ajuda", false, () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://reading-app.example/privacidade")))));
        gap(c, 18);
        c.addView(txt("VLO Livros · versão 2.9.0\nSua estante, suas palavras. · Sem anúncios", 10, -10787239, false));
    }

    private void finishOnlineLogin() {
        // Runs only while a login is pending. A successful call that returns false leaves the
        // screen unchanged.
        if (online != null && online.pending()) online.finishLogin(new OnlineClient.Callback<Boolean>() {
            @Override public void success(Boolean ok) { if (ok) { showAccount(); syncOnline(true); } }
            @Override public void failure(Exception e) { onlineError(e); }
        });
    }

    private void syncOnline(boolean visibleMessage) {
        // The syncing flag drops overlapping requests. Both callbacks clear it, so a failed sync
        // does not block later ones.
        if (online == null || !online.canSync() || syncing) return;
        // Save the summary being edited first; if that fails, skip the sync.
        if (!flushSummary()) return;
        syncing = true;
        online.sync(new OnlineClient.Callback<Integer>() {
            @Override public void success(Integer count) {
                syncing = false; lastOnlineError = "";
                // Sync may replace covers, so cached bitmaps are dropped to avoid showing stale
                // images.
                images.evictAll();
                if ("account".equals(screen)) showAccount();
                else if ("home".equals(screen)) showHome();
                else if ("book".equals(screen) && summaryEdit == null) showBook(currentBookId, bookTab);
                if (visibleMessage) say("Sua estante está sincronizada.");
            }
            @Override public void failure(Exception e) {
                // The error is recorded even for silent syncs, so the account screen can show it
                // later.
                syncing = false; lastOnlineError = e.getMessage();
                if (visibleMessage) onlineError(e);
            }
        });
    }

    private void onlineError(Exception e) {
        lastOnlineError = e.getMessage();
        if (e instanceof OnlineClient.Conflict) {
            OnlineClient.Conflict c = (OnlineClient.Conflict) e;
            // The conflicting book may no longer exist locally, so a generic title is used when
            // lookup returns null.
            LibraryDb.Book b = db.book(c.id);
            String title = b == null ? "Este livro" : b.title;
            new AlertDialog.Builder(this)
                .setTitle("Duas versões de uma leitura")
                .setMessage(title + "\n\nHá uma alteração em outro aparelho. Escolha qual versão usar. Se quiser guardar as duas, exporte um backup antes.")
                .setNeutralButton("Decidir depois", null)
                .setPositiveButton(c.deletion ? "Manter a exclusão" : "Manter deste celular", (d, w) -> resolveOnline(c, true))
                .setNegativeButton("Usar versão online", (d, w) -> resolveOnline(c, false))
                .show();
        } else fail(e);
    }

    private void resolveOnline(OnlineClient.Conflict c, boolean local) {
        // Set before the request so a sync started meanwhile returns early instead of racing the
        // resolution.
        syncing = true;
        online.resolve(c, local, new OnlineClient.Callback<Integer>() {
            @Override public void success(Integer pending) {
                syncing = false; lastOnlineError = "";
                images.evictAll();
                showAccount(); say("Versão escolhida e estante sincronizada.");
            }
            // The failure goes back through onlineError, so a further conflict opens the choice
            // dialog again.
            @Override public void failure(Exception e) { syncing = false; onlineError(e); }
        });
    }

    private void shareText(String text) {
        Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, "Compartilhar leitura"));
    }

    private void refreshShelfScreen() {
        // Rebuilding during a drag would replace the grid under the user's finger, so the refresh
        // is skipped until the drag ends.
        if (gridDragging) return;
        if ("shelves".equals(screen)) showShelves(false);
        else if ("my-shelf".equals(screen)) showMyShelf(currentShelfId);
    }

    private void ensureProfile(Runnable next) {
        // Google login comes first. Without it none of the profile calls below are made.
        if (online.needsGoogleLogin()) { connectGoogle(); return; }
        if (online.sharingReady()) {
            online.createSharingProfile("", new OnlineClient.Callback<JSONObject>() {
                @Override public void success(JSONObject r) { next.run(); }
                @Override public void failure(Exception e) { onlineError(e); }
            });
            return;
        }
        // A cached user id means a profile already exists, so the account screen opens and next is
        // not run.
        if (!online.cachedUser().optString("id").isEmpty()) { showAccount(); return; }
        LinearLayout c = col();
        c.addView(txt("Escolha o nome que aparecerá nas suas estantes públicas e nos convites de amizade. Sua biblioteca continua privada até você escolher uma estante para compartilhar.", 13, -10787239, false));
        gap(c, 18);
        EditText name = input("Como você quer aparecer?", false);
        name.setSingleLine(true);
        // The display name is capped at 80 characters.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        labelInput(c, "Nome do perfil", name);
        c.addView(txt("Este perfil fica vinculado a este celular. Antes de desinstalar, torne as estantes privadas ou exclua o perfil online. O backup guarda seus livros, mas não o acesso ao perfil.", 11, -10787239, false));
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Seu perfil de leitura")
            .setView(dialogScroll(c))
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Criar meu perfil", null).create();
        // The positive button is replaced after show(), because getButton returns null before
        // that. The replacement listener keeps the dialog open when the name is empty.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = name.getText().toString().trim();
            if (value.isEmpty()) { name.setError("Informe seu nome de exibição."); return; }
            // Disabled while the request runs so repeated taps cannot create two profiles. It is
            // enabled again only on failure.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            online.createSharingProfile(value, new OnlineClient.Callback<JSONObject>() {
                @Override public void success(JSONObject r) { dialog.dismiss(); next.run(); }
                @Override public void failure(Exception e) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    onlineError(e);
                }
            });
        });
    }

    private boolean hasPublicShelves() {
        for (LibraryDb.Shelf s : db.shelves()) if (s.isPublic()) return true;
        return false;
    }

    /**
     * The no-argument form also asks the server for fresh shelf state.
     */
    private void showShelves() { showShelves(true); }

    private void showShelves(boolean refreshRemote) {
        if (!flushSummary()) return;
        screen = "shelves";
        frame(true);
        LinearLayout c = scrollBody();
        c.addView(caption("SUAS LEITURAS, SEU ESPAÇO"));
        gap(c, 10);
        c.addView(heading("Minhas estantes.", 31));
        gap(c, 12);
        c.addView(txt("Organize seus livros em estantes separadas. Cada uma começa privada; só as públicas aparecem para quem visita seu perfil.", 13, -10787239, false));
        gap(c, 19);
        c.addView(button("Criar estante", true, () -> editShelf(null)), lp(-1, d(47)));
        gap(c, 10);
        c.addView(button(online.sharingReady() ? "Meu perfil e amigos" : "Criar meu perfil", false, () -> ensureProfile(() -> showAccount())), lp(-1, d(45)));
        gap(c, 10);
        c.addView(button("Abrir estante de outra pessoa", false, () -> showCommunity()), lp(-1, d(45)));
        gap(c, 23);
        // This holds the last refreshShelves failure. It is shown above the cards while the public
        // link may still serve older data.
        if (!lastPublishError.isEmpty()) {
            c.addView(txt("O link ainda mostra a última versão enviada. " + lastPublishError, 12, 0xFF8A5A00, false));
            gap(c, 16);
        }
        for (LibraryDb.Shelf s : db.shelves()) {
            LinearLayout card = col(); pad(card, 20); card(card, -263, -2103849, 10);
            card.addView(pill(s.isPublic() ? "Pública · pode receber visitas" : "Privada · só você", s.isPublic()));
            gap(card, 12);
            card.addView(heading(s.name, 26));
            gap(card, 8);
            card.addView(syncStatus(s));
            gap(card, 8);
            card.addView(txt(s.count + " livros" + (s.library() ? " · inclui toda a biblioteca" : ""), 12, -10787239, false));
            if (!s.description.isEmpty()) { gap(card, 9); card.addView(txt(s.description, 13, -14734042, false)); }
            if (s.isPublic()) {
                gap(card, 10);
                // Unsent local changes take priority over the last publish time. Otherwise
                // s.published is read as epoch milliseconds and shown in pt-BR form, e.g. "05/03
                // às 14:07".
                String status = s.dirty ? "Alterações no celular aguardam envio ao link."
                    : "Link atualizado em " + new SimpleDateFormat("dd/MM 'às' HH:mm", new Locale("pt", "BR")).format(new Date(s.published));
                card.addView(txt(status, 11, -10787239, false));
            }
            gap(card, 17);
            card.addView(button("Ver e organizar livros", false, () -> showMyShelf(s.id)), lp(-1, d(44)));
            gap(card, 9);
            card.addView(button(s.isPublic() ? "Atualizar e compartilhar link" : "Compartilhar esta estante", true, () -> shareShelf(s.id)), lp(-1, d(46)));
            if (s.isPublic()) { gap(card, 9); card.addView(button("Tornar privada", false, () -> privatizeShelf(s.id)), lp(-1, d(44))); }
            c.addView(card); gap(c, 16);
        }
        c.addView(txt("Um livro pode estar em várias estantes. Seus resumos, notas e marcador de página não são compartilhados.", 11, -10787239, false));
        // The callbacks redraw with refreshRemote false, so a refresh never triggers another
        // refresh.
        if (refreshRemote && online.sharingReady()) {
            online.refreshShelves(new OnlineClient.Callback<Boolean>() {
                // The redraw happens only if the user is still on this screen. Otherwise a late
                // reply would pull them back.
                @Override public void success(Boolean r) { if ("shelves".equals(screen)) showShelves(false); }
                @Override public void failure(Exception e) {
                    lastPublishError = e.getMessage();
                    if ("shelves".equals(screen)) showShelves(false);
                }
            });
        }
    }

    private void showMyShelf(String id) {
        if (!flushSummary()) return;
        // If the shelf is gone, for example after removal, the shelf list opens instead.
        LibraryDb.Shelf s = db.shelf(id); if (s == null) { showShelves(); return; }
        // currentShelfId lets refreshShelfScreen redraw this same shelf.
        screen = "my-shelf"; currentShelfId = id; frame(true);
        LinearLayout c = scrollBody();
        c.addView(pill(s.isPublic() ? "Pública · aparece no perfil" : "Privada · só você", s.isPublic()));
        gap(c, 10);
        c.addView(syncStatus(s));
        gap(c, 12);
        c.addView(heading(s.name, 31));
        gap(c, 10);
        c.addView(txt(s.count + " livros" + (s.description.isEmpty() ? "" : "\n\n" + s.description), 13, -10787239, false));
        gap(c, 19);
        c.addView(button(s.library() ? "Editar nome e descrição" : "Editar estante e escolher livros", false, () -> editShelf(s)), lp(-1, d(46)));
        gap(c, 10);
        c.addView(button(s.isPublic() ? "Atualizar e compartilhar link" : "Compartilhar esta estante", true, () -> shareShelf(id)), lp(-1, d(46)));
        gap(c, 9);
        if (s.isPublic()) { c.addView(button("Tornar privada", false, () -> privatizeShelf(id)), lp(-1, d(44))); gap(c, 9); }
        c.addView(button("Voltar às minhas estantes", false, () -> showShelves()), lp(-1, d(44)));
        gap(c, 21);
        if (s.library()) c.addView(txt("Esta estante contém todos os seus livros. Para compartilhar só alguns, crie uma nova estante e escolha os títulos.", 12, -10787239, false));
        else if (s.count == 0) c.addView(txt("Escolha os livros que quer colocar aqui. Eles continuam também na sua biblioteca.", 13, -10787239, false));
        gap(c, 14);
        // The grid is added only when the shelf has books. An empty shelf shows just the hint
        // above.
        if (s.count > 0) c.addView(new RankedBookGrid(id, db.shelfBooks(id), true));
        // The library shelf holds every book and cannot be removed.
        if (!s.library()) {
            gap(c, 18);
            // Removal goes through the online client. The list is shown only after it succeeds,
            // and a failure leaves this screen in place.
            c.addView(button("Remover esta estante", false, () -> new AlertDialog.Builder(this).setTitle("Remover esta estante?").setMessage("O link deixará de funcionar. Os livros, notas e resumos continuam na sua biblioteca.").setNegativeButton("Cancelar", null).setPositiveButton("Remover estante", (d,w) -> online.removeShelf(id, new OnlineClient.Callback<Boolean>() { @Override public void success(Boolean r) { showShelves(); } @Override public void failure(Exception e) { onlineError(e);} })).show()), lp(-1, d(44)));
        }
    }

}
