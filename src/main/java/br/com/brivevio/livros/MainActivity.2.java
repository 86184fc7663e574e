package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String[] STATUS_KEYS = {"want", "reading", "paused", "finished"};
    private static final String[] STATUS_LABELS = {"Quero ler", "Em leitura", "Pausado", "Concluído"};
    private EditText summaryEdit;
    private TextView summaryStatus;
    private String screen = "home", filter = "all", query = "", currentBookId = null;
    private int sort = 0;
    private LinearLayout root;
    private FrameLayout content;
    private LinearLayout list;
    private OnlineClient online;
    private LibraryDb db;
    private File coverDir;
    private AppUpdater updater;
    private boolean activityResumed = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        // Entries are weighed by their pixel bytes, so the cache limit is 16 MiB of bitmap memory,
        // not a count of images.
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private boolean publishing = false;
    private int avatarGeneration = 0;
    private BookEditor bookEditor;
    private ProfileEditor profileEditor;
    private FrameLayout headerProfile;
    private TextView resultHeading;

    private void frame(boolean back) {
        // Rebuilds the window: header bar, divider and an empty content area.
        summaryEdit = null;
        summaryStatus = null;
        // Each rebuild gets a new generation number.
        avatarGeneration++;
        headerProfile = null;
        root = col();
        root.setBackgroundColor(0xFFF7F6F0);
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                // Bottom padding takes the larger of the navigation bar and the keyboard, so the
                // bottom bar and inputs stay above an open keyboard.
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
            // Asks for insets again because this root was just set as the content view and has not
            // received them yet.
            root.requestApplyInsets();
        }

        LinearLayout bar = row();
        bar.setPadding(d(16), d(8), d(16), d(8));
        if (back) {
            Button b = button("‹", false, () -> onBackPressed());
            b.setTextSize(25);
            b.setContentDescription("Voltar");
            bar.addView(b, lp(d(48), d(48)));
        }
        ImageView header = new ImageView(this);
        header.setImageResource(R.drawable.brand_logo_horizontal);
        header.setScaleType(ImageView.ScaleType.FIT_START);
        header.setContentDescription("VLO Livros");
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(0, d(38), 1);
        headerLp.setMargins(back ? d(12) : 0, 0, d(12), 0);
        bar.addView(header, headerLp);
        if ("home".equals(screen)) {
            Button add = button("＋", true, () -> editBook(null));
            add.setContentDescription("Adicionar livro");
            add.setTextSize(21);
            bar.addView(add, lp(d(48), d(48)));
            headerProfile = profileShortcut();
            LinearLayout.LayoutParams p = lp(d(48), d(48));
            p.leftMargin = d(8);
            bar.addView(headerProfile, p);
        } else if ("book".equals(screen)) {
            bar.addView(button("Editar", false, () -> editBook(db.book(currentBookId))), lp(d(74), d(48)));
        } else if ("account".equals(screen)) {
            bar.addView(button("Ajustes", false, () -> showSettings()), lp(-2, -2));
        }
        bar.setMinimumHeight(d(72));
        root.addView(bar, lp(-1, -2));
        View divider = new View(this);
        divider.setBackgroundColor(0xFFDFE5D7);
        root.addView(divider, lp(-1, d(1)));
        content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        // Posted rather than run directly, so the updater resumes only after the caller has filled
        // the new content. It is skipped while the activity is paused or either editor is open.
        if (activityResumed && updater != null && bookEditor == null && profileEditor == null) handler.post(() -> updater.resume());
    }

    private FrameLayout profileShortcut() {
        final FrameLayout shortcut = new FrameLayout(this);
        shortcut.setMinimumWidth(d(48));
        shortcut.setMinimumHeight(d(48));
        shortcut.setFocusable(true);
        // Blocks focus on the child views, so the whole shortcut is a single focus and click
        // target.
        shortcut.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        shortcut.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24214B3C),
                shape(0xFFFFFEF9, 0, 9999), null));
        shortcut.setOnClickListener(v -> guard(() -> showAccount()));
        shortcut.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Announced by screen readers as a button.
                info.setClassName(Button.class.getName());
            }
        });
        renderHeaderProfile(shortcut);
        return shortcut;
    }

    private void renderHeaderProfile(FrameLayout shortcut) {
        shortcut.removeAllViews();
        JSONObject u = online.cachedUser();
        String description;
        // Shows the guest icon until sharing is ready and the cached user has a non-empty id.
        if (!online.sharingReady() || u.optString("id").isEmpty()) {
            ImageView guest = new ImageView(this);
            guest.setImageDrawable(brandIcon(R.drawable.ic_brand_perfil, 0xFF214B3C, 26));
            guest.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            shortcut.addView(guest, new FrameLayout.LayoutParams(d(26), d(26), Gravity.CENTER));
            description = "Entrar ou criar meu perfil";
        } else {
            FrameLayout avatar = avatarBadge(u, 44);
            avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            shortcut.addView(avatar, new FrameLayout.LayoutParams(d(44), d(44), Gravity.CENTER));
            // Small status dot in the bottom corner of the avatar.
            View dot = new View(this);
            GradientDrawable dotBg = new GradientDrawable();
            dotBg.setShape(GradientDrawable.OVAL);
            dotBg.setColor(0xFF214B3C);
            dotBg.setStroke(d(2), 0xFFFFFEF9);
            dot.setBackground(dotBg);
            dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            shortcut.addView(dot, new FrameLayout.LayoutParams(d(12), d(12), Gravity.BOTTOM | Gravity.END));
            String name = u.optString("name").trim();
            // A blank name is read aloud as "Leitor" rather than left empty.
            if (name.isEmpty()) name = "Leitor";
            description = "Meu perfil · " + name + " · " + (online.canSync() ? "Conectado com Google" : "Perfil neste celular");
        }
        shortcut.setContentDescription(description);
        shortcut.setTooltipText(description);
    }

    private LinearLayout scrollBody() {
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.setClipToPadding(false);
        // Turning off padding clipping lets rows scroll under the padded edges instead of being
        // cut off at them.
        scroller.setPadding(d(16), d(24), d(16), d(24)); content.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout page = col(); scroller.addView(page, new FrameLayout.LayoutParams(-1, -2));
        return page;
    }

    private void bottomNav() {
        LinearLayout nav = row();
        nav.setPadding(d(8), d(8), d(8), d(8));
        nav.setBackgroundColor(0xFFFFFEF9);
        String[] keys = {"all", "reading", "finished", "notes"};
        String[] labels = {"Estante", "Lendo", "Lidos", "Notas"};
        int[] icons = {R.drawable.ic_brand_estante, R.drawable.ic_brand_marcador,
                R.drawable.ic_brand_livro, R.drawable.ic_brand_nota};
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            // The bottom bar has no tab for "want" or "paused", so those filters keep Estante
            // highlighted.
            boolean active = filter.equals(key) || ("all".equals(key) && ("want".equals(filter) || "paused".equals(filter)));
            LinearLayout item = col(); item.setGravity(Gravity.CENTER); item.setPadding(d(4), d(5), d(4), d(5));
            ImageView itemIcon = new ImageView(this);
            itemIcon.setImageDrawable(brandIcon(icons[index], active ? 0xFF214B3C : 0xFF5B6659, 22));
            itemIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(itemIcon, lp(d(22), d(22)));
            gap(item, 4);
            TextView l = txt(labels[index], 12, active ? 0xFF214B3C : 0xFF5B6659, active); l.setGravity(Gravity.CENTER); item.addView(l);
            item.setContentDescription(labels[index]); item.setFocusable(true); item.setSelected(active);
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24214B3C),
                    shape(active ? 0xFFE3ECE2 : 0xFFFFFEF9, 0, 14), null));
            // Changing tabs always clears the search text before the screen is rebuilt.
            item.setOnClickListener(v -> { filter = key; query = ""; showHome(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            item.setMinimumHeight(d(60));
            p.setMargins(d(2), 0, d(2), 0); nav.addView(item, p);
        }
        nav.setMinimumHeight(d(76));
        root.addView(nav, lp(-1, -2));
    }

    /**
     * Compares text without accents or case, so "Ação" and "ACAO" both become "acao". A null value
     * becomes an empty string.
     */
    private static String plain(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private String statusLabel(String key) {
        for (int index = 0; index < STATUS_KEYS.length; index++) if (STATUS_KEYS[index].equals(key)) return STATUS_LABELS[index];
        // An unknown or null status key is shown as the first label, "Quero ler".
        return STATUS_LABELS[0];
    }

    private TextView pill(String text, boolean selected) {
        int bg = selected ? 0xFFE3ECE2 : 0xFFECEEE4, fg = selected ? 0xFF214B3C : 0xFF1F2D26;
        // Colors and icons are chosen by matching the visible Portuguese label. "pausad" matches
        // both "Pausado" and "Pausados".
        String lower = text.toLowerCase(new Locale("pt", "BR"));
        if (lower.contains("em leitura")) { bg = 0xFFF8E0D6; fg = 0xFFB23F25; }
        else if (lower.contains("pausad")) { bg = 0xFFFBEFD0; fg = 0xFF8A5A00; }
        TextView v = txt(text, 12, fg, true); v.setPadding(d(10), d(5), d(10), d(5)); card(v, bg, 0, 9999);
        int icon = 0;
        if (lower.contains("privada") || lower.contains("só você")) icon = R.drawable.ic_brand_privada;
        else if (lower.contains("pública")) icon = R.drawable.ic_brand_publica;
        if (icon != 0) iconText(v, icon, fg, 14);
        return v;
    }

    private TextView privateLabel(String text) {
        TextView label = txt(text, 12, 0xFF5B6659, true);
        iconText(label, R.drawable.ic_brand_privada, 0xFF5B6659, 16);
        return label;
    }

    private TextView syncStatus(LibraryDb.Shelf shelf) {
        // Only a public shelf with unsent changes counts as pending. A private shelf always reads
        // "Salvo no celular".
        boolean pending = shelf.isPublic() && shelf.dirty;
        String label = shelf.isPublic()
                ? (pending ? (publishing ? "Enviando ao perfil…" : "Salvo no celular · envio pendente") : "Perfil atualizado")
                : "Salvo no celular";
        TextView status = txt(label, 12, pending ? 0xFF8A5A00 : (shelf.isPublic() ? 0xFF2E6B3A : 0xFF5B6659), false);
        iconText(status, R.drawable.ic_brand_atualizar,
                pending ? 0xFF8A5A00 : (shelf.isPublic() ? 0xFF2E6B3A : 0xFF5B6659), 15);
        return status;
    }

    private View readingProgress(LibraryDb.Book book) {
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // The percentage is rounded to a whole number: page 45 of 300 gives 15. A total of 0 shows
        // 0 instead of dividing by zero.
        progress.setProgress(book.total > 0 ? Math.round(book.page * 100f / book.total) : 0);
        progress.setProgressTintList(ColorStateList.valueOf(0xFFB23F25));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFECEEE4));
        progress.setContentDescription(book.total > 0 ? Math.round(book.page * 100f / book.total) + "% da leitura" : "Total de páginas não informado");
        return progress;
    }

    private String pages(LibraryDb.Book book) {
        if ("finished".equals(book.status)) return book.total > 0 ? book.total + " páginas · concluído" : "Leitura concluída";
        // Without a total, a nonzero page is shown alone, and page 0 means the book has not been
        // started.
        return book.total > 0 ? "Pág. " + book.page + " de " + book.total : (book.page > 0 ? "Página " + book.page : "Ainda não iniciado");
    }

    // Decodifica somente o tamanho necessario e guarda o resultado no cache em memoria.
    private Bitmap cover(LibraryDb.Book book) {
        // A saved cover is cached under its file name. A book without one is cached under its id
        // and title, so each such book holds its own copy of the default image.
        String k = book.cover.isEmpty() ? book.id + ":" + book.title : book.cover;
        Bitmap b = images.get(k); if (b != null) return b;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel with no alpha, so a 540×800 cover costs about 864
            // KB. That lets about 19 covers fit in the 16 MiB cache.
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            if (!book.cover.isEmpty()) {
                File f = new File(coverDir, book.cover);
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
                o.inSampleSize = 1;
                while (bounds.outWidth / o.inSampleSize > 540 || bounds.outHeight / o.inSampleSize > 800) o.inSampleSize *= 2;
                b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            }
            // Falls back to the bundled default when there is no cover file or it failed to
            // decode. It uses the same decode options.
            if (b == null) { InputStream in = getAssets().open("covers/default.png"); b = BitmapFactory.decodeStream(in, null, o); in.close(); }
        } catch (Exception ignored) { }
        // A null result is never cached, so a failed decode is tried again on the next call.
        if (b != null) images.put(k, b); return b;
    }

    private ImageView coverView(LibraryDb.Book book, int w, int h) {
        ImageView v = new ImageView(this); v.setImageBitmap(cover(book)); v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setContentDescription("Capa de " + book.title); v.setLayoutParams(lp(d(w), d(h))); card(v, 0xFFE3ECE2, 0, 3); v.setClipToOutline(true); return v;
    }

    private void showHome() {
        // Leaves the current screen untouched when the summary cannot be saved, so the typed text
        // is not discarded.
        if (!flushSummary()) { say("Seu resumo ainda não foi salvo. Tente salvar novamente."); return; }
        screen = "home"; currentBookId = null; frame(false); LinearLayout page = scrollBody();
        page.addView(caption("SEU CANTINHO DE LEITURA")); gap(page, 9);
        page.addView(heading("notes".equals(filter) ? "Minhas notas." : ("reading".equals(filter) ? "Em leitura." : ("finished".equals(filter) ? "Leituras concluídas." : "Minha estante.")), 32));
        gap(page, 9); page.addView(txt("notes".equals(filter) ? "As ideias que você quis guardar." : "Livros, ideias e páginas que ficam com você.", 12, 0xFF5B6659, false));
        gap(page, 23);
        if ("all".equals(filter)) {
            addFriendsShortcuts(page);
            gap(page, 16);
            page.addView(button("Minhas estantes · organizar e compartilhar", false,
                    () -> showShelves()), lp(-1, d(47)));
            gap(page, 18);
            page.addView(button("Sugestões de leitura", false,
                    () -> showRecommendations("pending")), lp(-1, -2));
            gap(page, 18); }

        // Contadores do painel e o livro em leitura atualizado mais recentemente.
        ArrayList<LibraryDb.Book> all = db.books(0);
        int reading = 0, finished = 0, readingNotes = 0; LibraryDb.Book current = null;
        for (LibraryDb.Book b : all) {
            // Keeps the reading book with the largest update time. On a tie, the earlier book in
            // the list wins.
            if ("reading".equals(b.status)) { reading++; if (current == null || b.updated > current.updated) current = b; }
            if ("finished".equals(b.status)) finished++;
            readingNotes += b.noteCount;
        }
        // current is null when no book is being read.
        if ("all".equals(filter) || "reading".equals(filter)) { addHero(page, current); gap(page, 16); }

        if ("all".equals(filter)) {
            GridLayout dash = new GridLayout(this); dash.setColumnCount(2);
            String[] labels = {"Na estante", "Em leitura", "Concluídos", "Notas"};
            int[] values = {all.size(), reading, finished, readingNotes};
            for (int i = 0; i < 4; i++) {
                LinearLayout kpi = col(); kpi.setGravity(Gravity.CENTER); pad(kpi, 11);
                card(kpi, 0xFFFFFEF9, 0xFFDFE5D7, 8);
                kpi.addView(heading(String.valueOf(values[i]), 25)); gap(kpi, 5);
                kpi.addView(txt(labels[i], 9, 0xFF5B6659, false));
                // Lays the four counters out as a 2×2 grid. Index 3 goes to row 1, column 1. Width
                // 0 with weight 1 splits each row evenly.
                GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(i / 2), GridLayout.spec(i % 2, 1f));
                p.width = 0; p.height = -2; p.setMargins(d(4), d(4), d(4), d(4)); dash.addView(kpi, p); }
            page.addView(dash); gap(page, 25);
        }

        LinearLayout head = row(); resultHeading = txt("notes".equals(filter) ? "Suas anotações" : "Na sua estante", 15, 0xFF1F2D26, true);
        head.addView(resultHeading, new LinearLayout.LayoutParams(0, -2, 1));
        if (!"notes".equals(filter)) head.addView(compactButton("Ordenar", false, () -> new AlertDialog.Builder(this).setTitle("Ordenar livros")
                .setSingleChoiceItems(new String[]{"Ordem da estante", "Título: A–Z", "Última atualização"}, sort, (d, which) -> { sort = which; renderRows(); d.dismiss(); }).show()), lp(-2, -2));
        page.addView(head); gap(page, 12);
        EditText search = input("notes".equals(filter) ? "Buscar nota, assunto ou livro…" : "Buscar título, autor ou categoria…", false);
        // The saved query is restored before the listener is attached, so restoring it does not
        // trigger an extra redraw.
        search.setSingleLine(true); search.setText(query); page.addView(search, lp(-1, -2)); gap(page, 14);
        // Every keystroke updates the query and filters the rows again without rebuilding the
        // screen.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int d){} public void onTextChanged(CharSequence s,int a,int b,int c){ query=s.toString(); renderRows(); } public void afterTextChanged(Editable e){} });
        if (!"notes".equals(filter)) {
            ButtonWrap filters = new ButtonWrap(); String[] keys = {"all", "reading", "want", "paused", "finished"}; String[] labels = {"Todos", "Em leitura", "Quero ler", "Pausados", "Concluídos"};
            // Picking a filter chip clears the search text, the same as the bottom tabs do.
            for (int i = 0; i < keys.length; i++) { String f = keys[i]; filters.addView(compactButton(labels[i], filter.equals(f), () -> { filter = f; query = ""; showHome(); }), new ViewGroup.LayoutParams(-2, -2)); }
            page.addView(filters, lp(-1, -2)); gap(page, 16);
        }
        // The list must be created and attached before renderRows fills it.
        list = col(); page.addView(list); renderRows(); gap(page, 24);
        page.addView(txt("Salvo no celular · funciona sem internet", 10, 0xFF5B6659, false));
        bottomNav();
    }
}
