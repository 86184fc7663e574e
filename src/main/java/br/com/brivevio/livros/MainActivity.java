package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int PICK_COVER = 101;
    private static final int EXPORT_BACKUP = 102;
    private static final int IMPORT_BACKUP = 103;
    private static final int PICK_AVATAR = 104;
    private static final int SCAN_GALLERY = 105;
    private static final int SCAN_CAMERA = 106;
    /**
     * Colours are packed ARGB ints written as signed decimals.
     */
    private static final int INK = -14734042;
    private static final int PAPER = -526608;
    private static final int MARKER = -5095643;
    private static final int MARKER_PALE = -466730;
    private static final int GOLD = -8758236;
    private static final int GREEN = -14595268;
    private static final int ERROR = -6085318;
    private static final int DARK = -15254735;
    private static final int SUCCESS = -13735110;
    private static final int WARNING = -7710208;
    private static final int WHITE = -263;
    private static final int LINE = -2103849;
    private static final int MUTED = -10787239;
    private static final int BORDER = -8090496;
    private static final int PALE = -1839902;
    private static final int SELECTED = -3152948;
    /**
     * Keys and labels are parallel arrays matched by index, so both must change together.
     */
    private static final String[] STATUS_KEYS = {"want", "reading", "paused", "finished"};
    private static final String[] STATUS_LABELS = {"Quero ler", "Em leitura", "Pausado", "Concluído"};

    private LibraryDb db;
    private CoverCatalog catalog;
    private BookCatalog bookCatalog;
    private CoverScanner coverScanner;
    private AppUpdater updater;
    private OnlineClient online;
    private File coverDir;
    private LinearLayout root;
    private FrameLayout content;
    private Typeface sansFont, sansMedium, sansBold, serifFont, serifBold, serifItalic;
    private LinearLayout list;
    private TextView resultHeading;
    private SharedPreferences profilePreferences;
    private FrameLayout headerProfile;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This runs later through the handler, so it re-checks that the header view still exists, the
     * activity is alive and the home screen is still showing.
     */
    private final Runnable refreshHeaderProfileTask = () -> {
        if (headerProfile != null && !isDestroyed() && "home".equals(this.screen)) renderHeaderProfile(headerProfile);
    };
    /**
     * A null key is also handled, since clearing the preferences can report a null key. Removing
     * before posting merges a burst of changes into one header refresh.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener profileIdentityListener = (preferences, key) -> {
        if (key == null || "user".equals(key) || "token".equals(key) || "installationKey".equals(key)) {
            handler.removeCallbacks(refreshHeaderProfileTask);
            handler.post(refreshHeaderProfileTask);
        }
    };
    /**
     * Screen names must match the strings checked in onCreate and onBackPressed.
     */
    private String screen = "home", filter = "all", query = "";
    private String currentBookId = null;
    private String bookTab = "reading";
    private BookEditor bookEditor;
    private EditText summaryEdit;
    private TextView summaryStatus;
    private String draftBookId, draftSummary;
    private String pickBookId = null;
    private ProfileEditor profileEditor;
    private int sort = 0;
    private String friendsReturnScreen = "home";
    private String communityReturnScreen = "home";
    private String communityDraft = "";
    private boolean communityForFriend = false;
    private String recommendationTab = "pending";

    private final Runnable saveSummaryTask = () -> flushSummary();
    /**
     * The poll reposts itself every 60 s. It is removed in onPause and onDestroy, so it runs only
     * while the activity is resumed.
     */
    private final Runnable notificationPoll = new Runnable() {
        @Override
        public void run() {
            AppNotifications.checkSoon(MainActivity.this, false);
            handler.postDelayed(this, 60_000);
        }
    };
    private boolean activityResumed = false, pendingUpdateNotice = false;
    private boolean gridDragging = false;
    private boolean syncing = false;
    /**
     * A sync already running is not overlapped. The attempt is retried every 2 s until the current
     * one ends.
     */
    private final Runnable autoSync = () -> {
        if (online == null || !online.canSync()) return;
        if (syncing) handler.postDelayed(this.autoSync, 2_000);
        else syncOnline(false);
    };
    /**
     * The cache limit is counted in bytes because sizeOf returns byte counts. For example, a
     * 1000×1000 ARGB_8888 bitmap takes 4,000,000 bytes, so about four fit in 16,777,216.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private String lastOnlineError = "";

    private String currentShelfId = "library";
    private String currentPublicHandle = "", currentPublicId = "";
    private String lastPublishError = "";
    private boolean publishing = false;
    private int publicShelfGeneration = 0, friendsGeneration = 0;
    private final HashSet<String> shelfActions = new HashSet<>();
    /**
     * This publishes only when some public shelf is dirty. The publishing flag stops a second
     * upload from starting, and both callbacks must clear it or publishing would stop for good.
     */
    private final Runnable autoPublish = () -> {
        if (online == null || !online.sharingReady()) return;
        boolean dirty = false;
        for (LibraryDb.Shelf shelf : db.shelves()) if (shelf.isPublic() && shelf.dirty) { dirty = true; break; }
        if (!dirty) return;
        if (publishing) { handler.postDelayed(this.autoPublish, 2_000); return; }
        publishing = true;
        online.publishChanges(new OnlineClient.Callback<Integer>() {
            @Override public void success(Integer count) { publishing = false; lastPublishError = ""; refreshShelfScreen(); }
            @Override public void failure(Exception exception) { publishing = false; lastPublishError = exception.getMessage(); refreshShelfScreen(); }
        });
    };
    private int avatarGeneration = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(PAPER);
        getWindow().setNavigationBarColor(PAPER);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        coverDir = new File(getFilesDir(), "covers");
        coverDir.mkdirs();
        try {
            loadBrandFonts();
            db = new LibraryDb(this);
            db.getWritableDatabase();
            catalog = new CoverCatalog(this);
            bookCatalog = new BookCatalog(this);
            coverScanner = new CoverScanner(this);
            // The short-circuit order matters: flushSummary(), which saves the summary as a side
            // effect, runs only when no drag or editor is active and the window has focus, and its
            // result also decides the gate.
            updater = new AppUpdater(this, () ->
                    !gridDragging && bookEditor == null && profileEditor == null
                            && getWindow().getDecorView().hasWindowFocus() && flushSummary());
            online = new OnlineClient(this, db, coverDir);
            profilePreferences = getSharedPreferences("vlo-online", MODE_PRIVATE);
            profilePreferences.registerOnSharedPreferenceChangeListener(profileIdentityListener);
            // Every database change restarts both timers, so a burst of edits causes one sync
            // about 1.8 s and one publish about 2.2 s after the last change, with the publish
            // after the sync.
            db.onChange = () -> {
                handler.removeCallbacks(autoSync);
                handler.postDelayed(autoSync, 1_800);
                handler.removeCallbacks(autoPublish);
                handler.postDelayed(autoPublish, 2_200);
            };
            // These keys and defaults must match those written in onSaveInstanceState.
            if (saved != null) {
                recommendationTab = saved.getString("recommendationTab", "pending");
                screen = saved.getString("screen", "home");
                filter = saved.getString("filter", "all");
                query = saved.getString("query", "");
                currentBookId = saved.getString("bookId");
                bookTab = saved.getString("tab", "reading");
                sort = saved.getInt("sort", 0);
                pickBookId = saved.getString("pickBookId");
                currentShelfId = saved.getString("shelfId", "library");
                currentPublicHandle = saved.getString("publicHandle", "");
                currentPublicId = saved.getString("publicId", "");
                friendsReturnScreen = saved.getString("friendsReturnScreen", "home");
                communityReturnScreen = saved.getString("communityReturnScreen", "home");
                communityDraft = saved.getString("communityDraft", "");
                communityForFriend = saved.getBoolean("communityForFriend", false);
            }
            // A saved profile editor wins over the saved screen, because it is saved only while
            // the screen is "edit-profile".
            if (saved != null && saved.containsKey("profileEditor")) {
                profileEditor = new ProfileEditor(new JSONObject(saved.getString("profileEditor")));
                profileEditor.render();
            } else if ("book".equals(screen) && db.book(currentBookId) != null) showBook(currentBookId, bookTab);
            else if ("settings".equals(screen)) showSettings();
            else if ("notifications".equals(screen)) showNotificationSettings();
            else if ("shelves".equals(screen)) showShelves();
            else if ("my-shelf".equals(screen)) showMyShelf(currentShelfId);
            else if ("account".equals(screen)) showAccount();
            else if ("friends".equals(screen)) showFriends();
            else if ("recommendations".equals(screen)) showRecommendations(recommendationTab);
            else if ("community".equals(screen)) showCommunity(communityForFriend);
            else if ("public-shelf".equals(screen) && !currentPublicHandle.isEmpty()) showPublicShelf(currentPublicHandle, currentPublicId);
            else showHome();
            // Intents are handled after the screen is restored, so a shared shelf or notification
            // can replace it.
            openSharedShelf(getIntent());
            openNotification(getIntent());
            // Posting delays the notification prompt and check until after onCreate has returned,
            // and the activity may be destroyed by then.
            handler.post(() -> {
                if (isDestroyed()) return;
                AppNotifications.ask(this, false);
                AppNotifications.checkSoon(this, false);
            });
            // The book editor is rebuilt after the screen beneath it, from the snapshot written in
            // onSaveInstanceState.
            if (saved != null && saved.containsKey("editor")) {
                bookEditor = new BookEditor(null, new JSONObject(saved.getString("editor")));
                bookEditor.show();
            }
        } catch (Exception exception) {
            fatal(exception);
        }
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        AppNotifications.foreground = false;
        if (updater != null) updater.pause();
        handler.removeCallbacks(notificationPoll);
        flushSummary();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        // The pending summary is written before the state is captured.
        flushSummary();
        saved.putString("recommendationTab", recommendationTab);
        saved.putString("screen", screen);
        saved.putString("filter", filter);
        saved.putString("query", query);
        saved.putString("bookId", currentBookId);
        saved.putString("tab", bookTab);
        saved.putInt("sort", sort);
        saved.putString("pickBookId", pickBookId);
        saved.putString("shelfId", currentShelfId);
        saved.putString("publicHandle", currentPublicHandle);
        saved.putString("publicId", currentPublicId);
        saved.putString("friendsReturnScreen", friendsReturnScreen);
        saved.putString("communityReturnScreen", communityReturnScreen);
        saved.putString("communityDraft", communityDraft);
        saved.putBoolean("communityForFriend", communityForFriend);
        if (bookEditor != null) saved.putString("editor", bookEditor.snapshot().toString());
        // The profile editor is saved only on its own screen; onCreate relies on this to pick it
        // over the saved screen.
        if (profileEditor != null && "edit-profile".equals(screen))
            saved.putString("profileEditor", profileEditor.snapshot().toString());
        super.onSaveInstanceState(saved);
    }

    @Override
    protected void onDestroy() {
        if (profilePreferences != null) profilePreferences.unregisterOnSharedPreferenceChangeListener(profileIdentityListener);
        handler.removeCallbacks(refreshHeaderProfileTask);
        // Clearing the view makes any refresh that is still queued do nothing.
        headerProfile = null;
        handler.removeCallbacks(autoSync);
        handler.removeCallbacks(autoPublish);
        handler.removeCallbacks(notificationPoll);
        if (bookEditor != null) bookEditor.stopLookups();
        if (bookCatalog != null) bookCatalog.close();
        if (coverScanner != null) coverScanner.close();
        if (updater != null) updater.close();
        if (catalog != null) catalog.close();
        if (online != null) online.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        AppNotifications.foreground = true;
        if (updater != null) {
            updater.resume();
            if (pendingUpdateNotice) {
                pendingUpdateNotice = false;
                updater.check(true);
            }
        }
        finishOnlineLogin();
        handler.postDelayed(autoPublish, 2_200);
        // Removing before posting keeps a single poll chain when onResume runs again.
        handler.removeCallbacks(notificationPoll);
        handler.postDelayed(notificationPoll, 1_000);
        if ("notifications".equals(screen)) showNotificationSettings();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The updater resumes only when no book or profile editor is open.
        if (hasFocus && activityResumed && updater != null && bookEditor == null && profileEditor == null) handler.post(() -> updater.resume());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // An intent that is not a shared shelf is treated as a possible return from online login.
        if (!openSharedShelf(intent)) finishOnlineLogin();
        openNotification(intent);
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while the summary cannot be saved, so the text is not lost.
        if (!flushSummary()) {
            say("Seu resumo ainda não foi salvo. Tente novamente.");
            return;
        }
        if ("edit-profile".equals(screen) && profileEditor != null) {
            profileEditor.cancel();
        } else if ("notifications".equals(screen)) {
            showSettings();
        } else if ("my-shelf".equals(screen)) {
            showShelves();
        } else if ("public-shelf".equals(screen) && !currentPublicId.isEmpty()) {
            showPublicShelf(currentPublicHandle);
        } else if ("friends".equals(screen)) {
            if ("account".equals(friendsReturnScreen)) showAccount();
            else showHome();
        } else if ("community".equals(screen)) {
            hideKeyboard();
            if ("friends".equals(communityReturnScreen)) showFriends();
            else if ("shelves".equals(communityReturnScreen)) showShelves();
            else showHome();
        } else if ("home".equals(screen) && "all".equals(filter) && query.isEmpty()) {
            super.onBackPressed();
        } else {
            if ("home".equals(screen)) {
                filter = "all";
                query = "";
            }
            showHome();
        }
    }

    // ---------- helpers de layout ----------
    private int d(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout col() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), lp(-1, d(height)));
    }

    private void pad(View view, int value) {
        view.setPadding(d(value), d(value), d(value), d(value));
    }

    private void loadBrandFonts() {
        sansFont = getResources().getFont(R.font.poppins_regular);
        sansMedium = getResources().getFont(R.font.poppins_medium);
        sansBold = getResources().getFont(R.font.poppins_bold);
        serifFont = getResources().getFont(R.font.lora);
        serifBold = Typeface.create(serifFont, Typeface.BOLD);
        serifItalic = getResources().getFont(R.font.lora_italic_variable);
    }

    private TextView txt(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        // Text is never smaller than 12 sp.
        view.setTextSize(Math.max(12, size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(bold ? sansBold : sansFont);
        view.setFontFeatureSettings("tnum");
        view.setLineSpacing(d(2), 1.05f);
        return view;
    }

    private TextView heading(String text, int size) {
        TextView view = txt(text, size, INK, false);
        // Serif bold is used only for headings of 24 sp or more.
        view.setTypeface(size >= 24 ? serifBold : serifFont);
        return view;
    }

    private TextView caption(String text) {
        TextView view = txt(text, 12, GOLD, true);
        view.setLetterSpacing(0.08f);
        return view;
    }

    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(d(radius));
        // A stroke of 0 means no border, so a fully transparent border colour cannot be requested.
        if (stroke != 0) drawable.setStroke(d(1), stroke);
        return drawable;
    }

    private void card(View view, int fill, int stroke, int radius) {
        // Radii are snapped: 16 or more becomes 22, 8 to 15 becomes 14, and smaller values stay as
        // given. For example, 10 gives 14.
        view.setBackground(shape(fill, stroke, radius >= 16 ? 22 : radius >= 8 ? 14 : radius));
        // Only white linear-layout cards with a radius of at least 8 get the lift shadow.
        if (view instanceof LinearLayout && fill == WHITE && radius >= 8) view.setElevation(d(1));
    }

    private Drawable brandIcon(int resource, int color, int size) {
        // mutate() keeps the tint from changing other users of the same drawable resource.
        Drawable drawable = getDrawable(resource).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, d(size), d(size));
        return drawable;
    }

    private void iconText(TextView view, int resource, int color, int size) {
        view.setCompoundDrawablesRelative(brandIcon(resource, color, size), null, null, null);
        view.setCompoundDrawablePadding(d(6));
    }

    private Drawable controlBackground(int fill, int stroke, int radius) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = shape(fill, GREEN, radius);
        focused.setStroke(d(2), GREEN);
        // A StateListDrawable uses the first state that matches, so the focused state must come
        // before the empty catch-all.
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, shape(fill, stroke, radius));
        return states;
    }

    private Button button(String label, boolean primary, Runnable action) {
        Button button = new BrandButton();
        // A estrela do rótulo não é exibida; ela só escolhe o ícone abaixo.
        button.setText(label.replace("★ ", ""));
        button.setAllCaps(false);
        button.setTypeface(sansBold);
        button.setTextSize(14);
        button.setFontFeatureSettings("tnum");
        button.setLetterSpacing(0f);
        button.setIncludeFontPadding(true);
        // Rótulos longos quebram em várias linhas em vez de reticências.
        button.setSingleLine(false);
        button.setMaxLines(Integer.MAX_VALUE);
        button.setEllipsize(null);
        button.setHorizontallyScrolling(false);
        button.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        button.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        button.setTextColor(primary ? WHITE : INK);
        button.setMinHeight(d(48));
        button.setMinimumHeight(d(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(d(12), d(10), d(12), d(10));
        button.setStateListAnimator(null);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x24214B3C), controlBackground(primary ? GREEN : WHITE, primary ? 0 : BORDER, 14), null));
        // Icons are chosen from the raw label, before the star is stripped, using Portuguese
        // lowercasing. The first matching rule wins, so order the checks from the most specific.
        String labelLower = label.toLowerCase(new Locale("pt", "BR"));
        int icon = 0;
        if (labelLower.contains("amigo")) icon = R.drawable.ic_brand_amigos;
        else if (labelLower.contains("avalia") || labelLower.startsWith("★")) icon = R.drawable.ic_brand_estrela;
        else if (labelLower.contains("identificar pela foto") || labelLower.equals("câmera")) icon = R.drawable.ic_brand_camera;
        else if (labelLower.contains("galeria") || labelLower.contains("trocar capa")) icon = R.drawable.ic_brand_galeria;
        else if (labelLower.contains("atualiza")) icon = R.drawable.ic_brand_atualizar;
        else if (labelLower.contains("grade")) icon = R.drawable.ic_brand_arrastar;
        if (icon != 0) iconText(button, icon, primary ? WHITE : GREEN, 18);
        // Destructive labels get red text even on a primary button.
        if (labelLower.startsWith("remover") || labelLower.startsWith("excluir")) {
            button.setTextColor(ERROR);
        }
        // Exceptions thrown by the action are shown in a dialog instead of ending the activity.
        button.setOnClickListener(view -> guard(action));
        return button;
    }

    /** Mantém um comando curto em uma linha, com largura mínima para o texto inteiro. */
    private Button compactButton(String label, boolean primary, Runnable action) {
        Button button = button(label, primary, action);
        button.setSingleLine(true);
        button.setEllipsize(null);
        // Minimum width is the unwrapped text width plus the compound padding, which includes the
        // icon, plus 8 dp. For example, 81.3 px of text with 36 + 12 px padding gives 82 + 48 +
        // d(8).
        int desired = (int) Math.ceil(Layout.getDesiredWidth(button.getText(), button.getPaint()))
                + button.getCompoundPaddingLeft() + button.getCompoundPaddingRight() + d(8);
        button.setMinWidth(desired);
        button.setMinimumWidth(desired);
        return button;
    }

    /** Botão com fonte mínima de 14 sp e dimensões fixas ajustadas ao texto. */
    private final class BrandButton extends Button {
        BrandButton() { super(MainActivity.this); }

        @Override public void setTextSize(float size) {
            // Every button size request is raised to at least 14 sp.
            super.setTextSize(Math.max(14, size));
        }

        @Override public void setLayoutParams(ViewGroup.LayoutParams params) {
            // Altura fixa vira WRAP_CONTENT para permitir várias linhas.
            if (params.height > 0) params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Largura fixa cresce até caber a palavra mais larga do rótulo.
            if (params.width > 0 && getText() != null && getText().length() > 1) {
                float widest = 0f;
                // Widening to the widest word means wrapping breaks only between words, never
                // inside one.
                for (String word : getText().toString().split("\\s+"))
                    widest = Math.max(widest, getPaint().measureText(word));
                int required = (int) Math.ceil(widest) + getCompoundPaddingLeft()
                        + getCompoundPaddingRight() + d(8);
                params.width = Math.max(params.width, required);
            }
            super.setLayoutParams(params);
        }
    }

    private void guard(Runnable action) {
        try {
            action.run();
        } catch (Exception exception) {
            fail(exception);
        }
    }

    private void say(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void fail(Exception exception) {
        new AlertDialog.Builder(this)
                .setTitle("Não foi possível concluir")
                .setMessage(exception.getMessage() == null ? "Tente novamente. Seus registros anteriores continuam salvos." : exception.getMessage())
                .setPositiveButton("Entendi", null)
                .show();
    }

    private void fatal(Exception exception) {
        TextView view = txt("Não foi possível abrir o VLO Livros.\n\n" + exception.getMessage(), 16, INK, false);
        pad(view, 30);
        setContentView(view);
    }
}
