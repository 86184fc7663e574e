/*
 * Runs the whole reading app in one Activity that builds every screen in code: the home shelf, a
 * book's reading, summary and notes tabs, shelves with drag-ordered grids, the profile, friends,
 * reading suggestions, public shelves, settings and backups. Each show… method records its screen
 * key and parameters in fields, calls frame() to replace the window with a fresh header and
 * content area, then fills a scrollBody(); onSaveInstanceState and onCreate round-trip those
 * fields so the same screen is rebuilt after recreation. Local data comes from LibraryDb, whose
 * change hook schedules debounced sync and publish runs through OnlineClient. Network callbacks
 * compare the current screen and a generation counter before touching views. Navigation first
 * calls flushSummary, so a pending summary draft is either written or the move is refused.
 */
package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.LruCache;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class MainActivity extends Activity {
    /**
     * Request codes that tell onActivityResult which picker, save dialog or camera result has
     * arrived. The updater is offered every result first, so its own request codes must not
     * collide with these values.
     */
    private static final int PICK_COVER = 101;
    private static final int EXPORT_BACKUP = 102;
    private static final int IMPORT_BACKUP = 103;
    private static final int PICK_AVATAR = 104;
    private static final int SCAN_GALLERY = 105;
    private static final int SCAN_CAMERA = 106;
    /**
     * Colors are stored as signed ARGB ints and shared by all the view builders below. Some logic
     * compares them by value: card() gives a LinearLayout elevation only when its fill is exactly
     * WHITE, so passing a different constant can change more than the color.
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
     * This array and STATUS_LABELS are parallel. The spinner position indexes both, so their order
     * and length must match.
     */
    private static final String[] STATUS_KEYS = {"want", "reading", "paused", "finished"};
    /**
     * statusLabel falls back to the first label for any key it does not find, and restore turns
     * any status missing from STATUS_KEYS into "want". Adding a status therefore means extending
     * both arrays at the same index.
     */
    private static final String[] STATUS_LABELS = {"Quero ler", "Em leitura", "Pausado", "Concluído"};

    /**
     * Local store behind every screen. Screens query it synchronously while they build views, and
     * onCreate installs its onChange hook so each local write schedules a sync and a publish.
     */
    private LibraryDb db;
    private CoverCatalog catalog;
    private BookCatalog bookCatalog;
    private CoverScanner coverScanner;
    private AppUpdater updater;
    private OnlineClient online;
    /**
     * Private folder holding the cover image files. Books store only a file name, which is always
     * resolved against this folder, so restore can delete every file here that no restored book
     * names.
     */
    private File coverDir;
    /**
     * Both views are replaced on every frame() call. content is the weighted area between the
     * header bar and the optional bottom navigation, and scrollBody adds its scroll view there.
     */
    private LinearLayout root;
    private FrameLayout content;
    private Typeface sansFont, sansMedium, sansBold, serifFont, serifBold, serifItalic;
    /**
     * Column of the home screen that renderRows empties and refills, with resultHeading showing
     * the matching count. Both belong to the most recent home screen, and renderRows returns early
     * when another screen is current.
     */
    private LinearLayout list;
    private TextView resultHeading;
    private SharedPreferences profilePreferences;
    /**
     * Only the home branch of frame() creates this shortcut, and frame() clears it first on every
     * rebuild, so refreshHeaderProfileTask finds null on every other screen and does nothing.
     */
    private FrameLayout headerProfile;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Redraws only the header shortcut instead of the whole screen. It is posted, so by the time
     * it runs the user may have left home or the activity may be destroyed; both are checked.
     */
    private final Runnable refreshHeaderProfileTask = () -> {
        if (headerProfile != null && !isDestroyed() && "home".equals(this.screen)) renderHeaderProfile(headerProfile);
    };
    /**
     * Reacts only to the identity keys, or to a null key, which Android passes when the
     * preferences are cleared. Removing before posting merges a burst of changes, such as user and
     * token written together, into one header redraw.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener profileIdentityListener = (preferences, key) -> {
        if (key == null || "user".equals(key) || "token".equals(key) || "installationKey".equals(key)) {
            handler.removeCallbacks(refreshHeaderProfileTask);
            handler.post(refreshHeaderProfileTask);
        }
    };
    /**
     * The screen key decides what onBackPressed does, which screen onCreate rebuilds and whether
     * late network results may still touch views. filter is all, reading, want, paused, finished
     * or notes; query holds the raw search text and is normalized with plain() only when matching.
     */
    private String screen = "home", filter = "all", query = "";
    /**
     * Id of the open book, cleared by showHome. bookTab is reading, summary or notes, and saves
     * pass it back into showBook so the user stays on the same tab.
     */
    private String currentBookId = null;
    private String bookTab = "reading";
    /**
     * Open add or edit book form, or null. While it is set the updater is held back; it survives
     * recreation through its saved snapshot and receives camera and gallery scan results.
     */
    private BookEditor bookEditor;
    /**
     * Set only while the summary tab is on screen; frame() nulls both, so flushSummary never
     * writes status text into a discarded view, and syncOnline treats summaryEdit != null as the
     * user typing a summary.
     */
    private EditText summaryEdit;
    private TextView summaryStatus;
    /**
     * A non-null draftBookId means summary text typed but not yet in the database. flushSummary
     * writes it and then clears both fields; screen changes call it first and refuse to move when
     * it fails.
     */
    private String draftBookId, draftSummary;
    /**
     * Destination of a gallery cover pick that returns later through onActivityResult: a book id,
     * or EDITOR_PICK_TARGET when the open BookEditor should receive the file. It is kept in the
     * saved state because the picker may outlive this activity instance.
     */
    private String pickBookId = null;
    private ProfileEditor profileEditor;
    /**
     * Index of the choice in the Ordenar dialog, passed straight to db.books(sort). Only 0, the
     * shelf order, makes the home grid editable.
     */
    private int sort = 0;
    /**
     * Screens to return to from friends and community, since both can be opened from several
     * places. communityDraft keeps the typed handle or link across recreation.
     */
    private String friendsReturnScreen = "home";
    private String communityReturnScreen = "home";
    private String communityDraft = "";
    private boolean communityForFriend = false;
    /**
     * Current tab of the suggestions screen: pending, accepted or sent.
     */
    private String recommendationTab = "pending";

    /**
     * Posted 400 ms after each keystroke in the summary field. flushSummary removes it before
     * writing, so a pause in typing produces one write.
     */
    private final Runnable saveSummaryTask = () -> flushSummary();
    /**
     * Runs once a minute while the activity is in the foreground: onResume starts it after one
     * second, onPause removes it, and each run reposts itself.
     */
    private final Runnable notificationPoll = new Runnable() {
        @Override
        public void run() {
            AppNotifications.checkSoon(MainActivity.this, false);
            handler.postDelayed(this, 60_000);
        }
    };
    /**
     * pendingUpdateNotice records an update prompt requested by a notification while the activity
     * could not show it; onResume runs the check and clears the flag.
     */
    private boolean activityResumed = false, pendingUpdateNotice = false;
    /**
     * True while a grid cover is being dragged. refreshShelfScreen and the updater's check skip
     * their work meanwhile, because rebuilding the screen would remove the views taking part in
     * the drag.
     */
    private boolean gridDragging = false;
    /**
     * Prevents overlapping syncs. resolveOnline also sets it while a conflict is being resolved,
     * so the automatic sync waits.
     */
    private boolean syncing = false;
    /**
     * When a sync is already running, this task retries every two seconds until the running one
     * finishes, so a change made during a sync is still sent afterwards.
     */
    private final Runnable autoSync = () -> {
        if (online == null || !online.canSync()) return;
        if (syncing) handler.postDelayed(this.autoSync, 2_000);
        else syncOnline(false);
    };
    // Cover cache bounded by bitmap byte size (16 MiB).
    /**
     * The cache limit is counted in bytes because sizeOf returns byte counts. For example, a
     * 1000×1000 ARGB_8888 bitmap takes 4,000,000 bytes, so about four fit in 16,777,216.
     *
     * The cache limit counts bytes, not entries, because sizeOf returns each bitmap's byte count.
     * A 512x512 ARGB_8888 bitmap takes 1,048,576 bytes, so about 16 of those fit in the 16 MiB
     * before older ones are evicted.
     *
     * The cache budget is 16 MiB counted in bitmap bytes, because sizeOf returns getByteCount
     * rather than the default of one per entry.
     *
     * The cache is bounded by 16777216 bytes (16 MiB), not by entry count, because sizeOf reports
     * each bitmap's byte count.
     *
     * The cache budget is counted in bytes because sizeOf returns getByteCount, so 16 * 1024 *
     * 1024 = 16,777,216 bytes. At 4 bytes per pixel, a 500x750 cover takes 1,500,000 bytes, and
     * about 11 of them fit before the oldest is evicted.
     *
     * The limit is in bytes, not entries, because sizeOf returns each bitmap's byte count. A
     * 512×512 ARGB_8888 bitmap takes 1 MiB, so about 16 of them fit before the oldest is evicted.
     *
     * The cache budget is counted in bytes through sizeOf. 16 MiB holds about 31 bitmaps of
     * 300×450 ARGB_8888 at 540,000 bytes each.
     *
     * The cache limit is counted in bytes (16 MiB) because sizeOf returns each bitmap's byte
     * count.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        // Entries are weighed by their pixel bytes, so the cache limit is 16 MiB of bitmap memory,
        // not a count of images.
        // Sizes are in bytes to match the byte-based maximum above.
        protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Message of the last failed online call; successful syncs, resolutions and publishes clear
     * it.
     */
    private String lastOnlineError = "";

    /**
     * Shelf shown by showMyShelf; "library" is the default used when the saved state has no value.
     */
    private String currentShelfId = "library";
    /**
     * Handle and optional shelf id of the open public page. An empty id means the person's profile
     * rather than one shelf, which also changes what back does.
     */
    private String currentPublicHandle = "", currentPublicId = "";
    /**
     * Last publish or shelf-refresh failure. showShelves shows a warning while it differs from the
     * empty string, and a failure without a message leaves null, which still counts.
     */
    private String lastPublishError = "";
    /**
     * True while publishChanges runs, so autoPublish defers itself and syncStatus can say the
     * shelf is being sent.
     */
    private boolean publishing = false;
    /**
     * Counters that async callbacks compare against to drop results meant for an earlier screen.
     * Each public cover load captures this value when it starts. A different value when the result
     * arrives means the shelf was rebuilt, so the bitmap is dropped.
     */
    private int publicShelfGeneration = 0, friendsGeneration = 0;
    /**
     * Shelf ids with a publish or make-private request in flight. Callers check contains() before
     * asking and call add() again just before the request, so a second tap while waiting does
     * nothing; both callbacks remove the id.
     */
    private final HashSet<String> shelfActions = new HashSet<>();
    /**
     * Publishes only when some public shelf is marked dirty. If a publish is already running it
     * retries in two seconds; either outcome refreshes the shelf screens so their sync status text
     * updates.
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
    /**
     * Bumped by every frame(). Avatar, suggestion and cover loads capture it and drop their bitmap
     * when the screen was rebuilt before the load finished; showRecommendations also uses it as
     * its page token.
     */
    private int avatarGeneration = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Adjust-resize together with the inset listener in frame() keeps focused fields above the
        // keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(PAPER);
        getWindow().setNavigationBarColor(PAPER);
        // Light-bar flags make the status and navigation icons dark so they stay visible on the
        // paper-colored bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // From API 30 the layout extends under the system bars; frame() then pads root by the bar
        // and keyboard insets itself.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        coverDir = new File(getFilesDir(), "covers");
        coverDir.mkdirs();
        // Any failure while loading fonts, opening the database or creating the clients lands in
        // fatal(), which shows a plain error text instead of the app.
        try {
            loadBrandFonts();
            db = new LibraryDb(this);
            // Opening the writable database here makes creation or upgrade errors surface inside
            // this try, rather than later while some screen is built.
            db.getWritableDatabase();
            catalog = new CoverCatalog(this);
            bookCatalog = new BookCatalog(this);
            coverScanner = new CoverScanner(this);
            // The updater receives a check it can run before showing itself: no drag in progress,
            // no open editor, the window focused and the summary flushed. flushSummary comes last,
            // so the write only happens once the other conditions hold.
            updater = new AppUpdater(this, () ->
                    !gridDragging && bookEditor == null && profileEditor == null
                            && getWindow().getDecorView().hasWindowFocus() && flushSummary());
            online = new OnlineClient(this, db, coverDir);
            // The identity listener is registered here and unregistered in onDestroy.
            profilePreferences = getSharedPreferences("vlo-online", MODE_PRIVATE);
            profilePreferences.registerOnSharedPreferenceChangeListener(profileIdentityListener);
            // Each local change restarts two timers, sync 1.8 s and publish 2.2 s after the last
            // change, so a burst of edits such as several notes in a row yields one run of each.
            db.onChange = () -> {
                handler.removeCallbacks(autoSync);
                handler.postDelayed(autoSync, 1_800);
                handler.removeCallbacks(autoPublish);
                handler.postDelayed(autoPublish, 2_200);
            };
            // Restores the navigation fields; the screen chosen below reads them.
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
            // A saved profile editor wins over the saved screen because its render() sets the
            // screen itself. A saved book screen whose book no longer exists fails its check and
            // falls through every branch to showHome.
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
            // Deep links and notification taps are handled after the restored screen is built, so
            // they replace it.
            openSharedShelf(getIntent());
            openNotification(getIntent());
            // Posted so the permission request and first check run after the first layout, and
            // skipped if the activity was destroyed in the meantime.
            handler.post(() -> {
                if (isDestroyed()) return;
                AppNotifications.ask(this, false);
                AppNotifications.checkSoon(this, false);
            });
            // The book editor dialog reopens last, over whichever screen was rebuilt; passing null
            // and the saved JSON makes BookEditor read every field from the snapshot.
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
        // The foreground flag goes false and the minute poll stops before the summary is flushed,
        // so this activity does not poll while in the background.
        activityResumed = false;
        AppNotifications.foreground = false;
        if (updater != null) updater.pause();
        handler.removeCallbacks(notificationPoll);
        flushSummary();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        // The summary is written before the state is saved because the summary text itself is not
        // put into the Bundle.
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
        // Editors are stored as JSON strings that onCreate parses back. The profile editor is only
        // kept while its screen is the current one.
        if (bookEditor != null) saved.putString("editor", bookEditor.snapshot().toString());
        if (profileEditor != null && "edit-profile".equals(screen))
            saved.putString("profileEditor", profileEditor.snapshot().toString());
        super.onSaveInstanceState(saved);
    }

    @Override
    protected void onDestroy() {
        // The listener and every posted task are removed before the clients close, so no late
        // callback touches a closed resource.
        if (profilePreferences != null) profilePreferences.unregisterOnSharedPreferenceChangeListener(profileIdentityListener);
        handler.removeCallbacks(refreshHeaderProfileTask);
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
            // A notification tap received while not resumed leaves this flag set; the update check
            // runs now that dialogs can be shown.
            if (pendingUpdateNotice) {
                pendingUpdateNotice = false;
                updater.check(true);
            }
        }
        // Completes a browser sign-in when the user returns; it does nothing unless the client
        // reports a login pending.
        finishOnlineLogin();
        handler.postDelayed(autoPublish, 2_200);
        // Removing before posting keeps exactly one poll chain running.
        handler.removeCallbacks(notificationPoll);
        handler.postDelayed(notificationPoll, 1_000);
        // The notification screen is rebuilt because the permission may have changed in the system
        // settings while the app was away.
        if ("notifications".equals(screen)) showNotificationSettings();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, lets the updater resume, but not
        // while an editor is open.
        if (hasFocus && activityResumed && updater != null && bookEditor == null && profileEditor == null) handler.post(() -> updater.resume());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. A shared shelf link takes
        // precedence; only other intents are treated as a possible return from sign-in.
        setIntent(intent);
        if (!openSharedShelf(intent)) finishOnlineLogin();
        openNotification(intent);
    }

    /**
     * Back walks the app's own screen tree, because every screen lives in this one activity. An
     * unsaved summary blocks it entirely so no typed text is lost.
     */
    @Override
    public void onBackPressed() {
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
            // The app only closes from the unfiltered home with an empty search; back from any
            // other home state first resets to that, so back from the Lidos tab shows the full
            // shelf.
            super.onBackPressed();
        } else {
            // Other screens keep the filter and query, so back returns to the home list as it was
            // left.
            if ("home".equals(screen)) {
                filter = "all";
                query = "";
            }
            showHome();
        }
    }

    // ---------- helpers de layout ----------
    private int d(float value) {
        // Converts dp to whole pixels, e.g. 16 dp at density 2.75 gives 44 px. Every size in this
        // class goes through it.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Vertical column. row() below centers its children vertically; callers set TOP gravity where
     * covers and text must line up at the top.
     */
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

    /**
     * Blank fixed-height view used as vertical spacing between items of a column.
     */
    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(height)));
    }

    private void pad(View view, int value) {
        view.setPadding(d(value), d(value), d(value), d(value));
    }

    /**
     * Loads the bundled fonts once; the bold serif is derived from the regular serif rather than
     * loaded from a resource.
     */
    private void loadBrandFonts() {
        sansFont = getResources().getFont(R.font.poppins_regular);
        sansMedium = getResources().getFont(R.font.poppins_medium);
        sansBold = getResources().getFont(R.font.poppins_bold);
        serifFont = getResources().getFont(R.font.lora);
        serifBold = Typeface.create(serifFont, Typeface.BOLD);
        serifItalic = getResources().getFont(R.font.lora_italic_variable);
    }

    /**
     * Sizes below 12 sp are raised to 12, so calls that pass 9 or 10 still render at 12. Tabular
     * figures keep counters and page numbers aligned in columns.
     */
    private TextView txt(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(Math.max(12, size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setTypeface(bold ? sansBold : sansFont);
        view.setFontFeatureSettings("tnum");
        view.setLineSpacing(d(2), 1.05f);
        return view;
    }

    /**
     * Headings switch to the bold serif at 24 sp and above.
     */
    private TextView heading(String text, int size) {
        TextView view = txt(text, size, INK, false);
        view.setTypeface(size >= 24 ? serifBold : serifFont);
        return view;
    }

    private TextView caption(String text) {
        TextView view = txt(text, 12, GOLD, true);
        view.setLetterSpacing(0.08f);
        return view;
    }

    /**
     * A stroke value of 0 means no border; any other value draws a 1 dp border in that color.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(d(radius));
        if (stroke != 0) drawable.setStroke(d(1), stroke);
        return drawable;
    }

    /**
     * Radii are snapped to three sizes: 16 and above becomes 22 dp, 8 to 15 becomes 14 dp, smaller
     * values stay as given. So pill's 9999 becomes 22 and a card radius of 10 becomes 14.
     */
    private void card(View view, int fill, int stroke, int radius) {
        view.setBackground(shape(fill, stroke, radius >= 16 ? 22 : radius >= 8 ? 14 : radius));
        if (view instanceof LinearLayout && fill == WHITE && radius >= 8) view.setElevation(d(1));
    }

    /**
     * mutate() gives this copy its own state, so tinting it does not recolor other uses of the
     * same resource.
     */
    private Drawable brandIcon(int resource, int color, int size) {
        Drawable drawable = getDrawable(resource).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, d(size), d(size));
        return drawable;
    }

    private void iconText(TextView view, int resource, int color, int size) {
        view.setCompoundDrawablesRelative(brandIcon(resource, color, size), null, null, null);
        view.setCompoundDrawablePadding(d(6));
    }

    /**
     * The focused state is added first because the drawable uses the first entry that matches, and
     * the empty state set matches every state.
     */
    private Drawable controlBackground(int fill, int stroke, int radius) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = shape(fill, GREEN, radius);
        focused.setStroke(d(2), GREEN);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, shape(fill, stroke, radius));
        return states;
    }

    /**
     * Builds the app's standard button: 48 dp minimum touch height, a ripple over a state
     * background, wrapping text, and an icon chosen from words in the label.
     */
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
        // Lowercasing uses the pt-BR locale because the labels are Portuguese; every check below
        // runs against this lowercased label.
        String labelLower = label.toLowerCase(new Locale("pt", "BR"));
        int icon = 0;
        // The first match wins, so a label containing both "amigo" and "avalia" gets the friends
        // icon.
        if (labelLower.contains("amigo")) icon = R.drawable.ic_brand_amigos;
        else if (labelLower.contains("avalia") || labelLower.startsWith("★")) icon = R.drawable.ic_brand_estrela;
        else if (labelLower.contains("identificar pela foto") || labelLower.equals("câmera")) icon = R.drawable.ic_brand_camera;
        else if (labelLower.contains("galeria") || labelLower.contains("trocar capa")) icon = R.drawable.ic_brand_galeria;
        else if (labelLower.contains("atualiza")) icon = R.drawable.ic_brand_atualizar;
        else if (labelLower.contains("grade")) icon = R.drawable.ic_brand_arrastar;
        if (icon != 0) iconText(button, icon, primary ? WHITE : GREEN, 18);
        // Destructive labels get red text on the normal background.
        if (labelLower.startsWith("remover") || labelLower.startsWith("excluir")) {
            button.setTextColor(ERROR);
        }
        // Clicks run inside guard, so an exception thrown by any action becomes an error dialog
        // instead of a crash.
        button.setOnClickListener(view -> guard(action));
        return button;
    }

    /** Mantém um comando curto em uma linha, com largura mínima para o texto inteiro. */
    private Button compactButton(String label, boolean primary, Runnable action) {
        Button button = button(label, primary, action);
        button.setSingleLine(true);
        button.setEllipsize(null);
        // Width is the measured text plus the compound paddings, which include any icon, plus 8 dp
        // of slack; ceil keeps a fractional pixel from cutting off the last letter.
        int desired = (int) Math.ceil(Layout.getDesiredWidth(button.getText(), button.getPaint()))
                + button.getCompoundPaddingLeft() + button.getCompoundPaddingRight() + d(8);
        button.setMinWidth(desired);
        button.setMinimumWidth(desired);
        return button;
    }

    // Button that never shrinks below its text size and keeps the longest word on one line.
    private final class BrandButton extends Button {
        BrandButton() {
            super(MainActivity.this);
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            // Fixed positive heights become wrap_content so wrapped labels can grow. A fixed width
            // is raised until the widest single word fits, so a word is never split across lines,
            // e.g. a 48 dp button whose longest word measures wider is widened.
            if (params.height > 0) params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Labels of a single character, such as the back arrow or the plus sign, keep their
            // exact width.
            if (params.width > 0 && getText() != null && getText().length() > 1) {
                float longestWord = 0;
                for (String word : getText().toString().split("\\s+"))
                    longestWord = Math.max(longestWord, getPaint().measureText(word));
                params.width = Math.max(params.width, (int) Math.ceil(longestWord)
                        + getCompoundPaddingLeft() + getCompoundPaddingRight() + d(8));
            }
            super.setLayoutParams(params);
        }

        @Override
        public void setTextSize(float size) {
            // Sizes below 14 sp are raised, so the note card's setTextSize(10) renders at 14 while
            // the back arrow's 25 is kept.
            super.setTextSize(Math.max(14, size));
        }
    }

    /**
     * Any exception from the action is shown through fail(); many actions rely on this by throwing
     * with a user-facing message, as number() and the summary save do.
     */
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

    /**
     * Shows the exception's message as the dialog text, or a generic reassurance when the message
     * is null.
     */
    private void fail(Exception exception) {
        new AlertDialog.Builder(this)
                .setTitle("Não foi possível concluir")
                .setMessage(exception.getMessage() == null ? "Tente novamente. Seus registros anteriores continuam salvos." : exception.getMessage())
                .setPositiveButton("Entendi", null)
                .show();
    }

    /**
     * Last resort from onCreate: replaces the whole window with the message, leaving no screen or
     * navigation.
     */
    private void fatal(Exception exception) {
        TextView view = txt("Não foi possível abrir o VLO Livros.\n\n" + exception.getMessage(), 16, INK, false);
        pad(view, 30);
        setContentView(view);
    }

    private void frame(boolean back) {
        // Rebuilds the window: header bar, divider and an empty content area.
        summaryEdit = null;
        summaryStatus = null;
        // Invalidates avatar and cover loads started for the previous screen.
        avatarGeneration++;
        headerProfile = null;
        root = col();
        root.setBackgroundColor(PAPER);
        setContentView(root);
        // The bottom padding is whichever is taller, navigation bar or keyboard, so neither covers
        // the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
            root.requestApplyInsets();
        }

        LinearLayout bar = row();
        bar.setPadding(d(16), d(8), d(16), d(8));
        // The back button goes through onBackPressed so it follows the same rules, including the
        // summary check.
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
        // Each screen gets its own header action: add and profile on home, Editar on a book,
        // Ajustes on the account.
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
            bar.addView(button("Ajustes", false, () -> showSettings()), lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        bar.setMinimumHeight(d(72));
        root.addView(bar, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View divider = new View(this);
        divider.setBackgroundColor(LINE);
        root.addView(divider, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(1)));
        // The content area takes weight 1 so it fills the space between the header and the bottom
        // navigation that showHome adds afterwards.
        content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Rebuilding a screen is a chance for the updater to show a pending notice, but only while
        // resumed and with no editor open.
        if (activityResumed && updater != null && bookEditor == null && profileEditor == null) handler.post(() -> updater.resume());
    }

    /**
     * Round profile button in the home header; it opens the account screen and is announced as a
     * single button.
     */
    private FrameLayout profileShortcut() {
        final FrameLayout shortcut = new FrameLayout(this);
        shortcut.setMinimumWidth(d(48));
        shortcut.setMinimumHeight(d(48));
        shortcut.setFocusable(true);
        // Blocking descendant focus keeps focus and touch on the frame rather than on the avatar
        // inside it.
        shortcut.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        shortcut.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24214B3C),
                shape(WHITE, 0, 9999), null));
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

    /**
     * Clears the shortcut and redraws it from the cached user, so it can be called again whenever
     * the identity preferences change.
     */
    private void renderHeaderProfile(FrameLayout shortcut) {
        shortcut.removeAllViews();
        JSONObject u = online.cachedUser();
        String description;
        // Without sharing set up, or without a user id, the shortcut shows a generic icon and an
        // invitation to sign in or create a profile.
        if (!online.sharingReady() || u.optString("id").isEmpty()) {
            ImageView guest = new ImageView(this);
            guest.setImageDrawable(brandIcon(R.drawable.ic_brand_perfil, GREEN, 26));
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
            dotBg.setColor(GREEN);
            dotBg.setStroke(d(2), WHITE);
            dot.setBackground(dotBg);
            dot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            shortcut.addView(dot, new FrameLayout.LayoutParams(d(12), d(12), Gravity.BOTTOM | Gravity.END));
            String name = u.optString("name").trim();
            if (name.isEmpty()) name = "Leitor";
            // The description names the account type, so screen readers say whether the profile
            // syncs or stays on this phone.
            description = "Meu perfil · " + name + " · " + (online.canSync() ? "Conectado com Google" : "Perfil neste celular");
        }
        shortcut.setContentDescription(description);
        shortcut.setTooltipText(description);
    }

    /**
     * Each call adds a new ScrollView to content and returns the column inside it; each screen
     * calls it once after frame().
     */
    private LinearLayout scrollBody() {
        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(false);
        scroller.setClipToPadding(false);
        scroller.setPadding(d(16), d(24), d(16), d(24)); content.addView(scroller, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout page = col(); scroller.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return page;
    }

    /**
     * Adds the four-tab navigation under the content area; only showHome calls it.
     */
    private void bottomNav() {
        LinearLayout nav = row();
        nav.setPadding(d(8), d(8), d(8), d(8));
        nav.setBackgroundColor(WHITE);
        String[] keys = {"all", "reading", "finished", "notes"};
        String[] labels = {"Estante", "Lendo", "Lidos", "Notas"};
        int[] icons = {R.drawable.ic_brand_estante, R.drawable.ic_brand_marcador,
                R.drawable.ic_brand_livro, R.drawable.ic_brand_nota};
        for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            // The Estante tab also stays highlighted for the want and paused filters, which are
            // reached through the chips under the search field.
            boolean active = filter.equals(key) || ("all".equals(key) && ("want".equals(filter) || "paused".equals(filter)));
            LinearLayout item = col(); item.setGravity(Gravity.CENTER); item.setPadding(d(4), d(5), d(4), d(5));
            ImageView itemIcon = new ImageView(this);
            itemIcon.setImageDrawable(brandIcon(icons[index], active ? GREEN : MUTED, 22));
            itemIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(itemIcon, lp(d(22), d(22)));
            gap(item, 4);
            TextView l = txt(labels[index], 12, active ? GREEN : MUTED, active); l.setGravity(Gravity.CENTER); item.addView(l);
            item.setContentDescription(labels[index]); item.setFocusable(true); item.setSelected(active);
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24214B3C),
                    shape(active ? PALE : WHITE, 0, 14), null));
            // Switching tabs clears the search so the new list is not filtered by old text.
            item.setOnClickListener(v -> { filter = key; query = ""; showHome(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            item.setMinimumHeight(d(60));
            p.setMargins(d(2), 0, d(2), 0); nav.addView(item, p);
        }
        nav.setMinimumHeight(d(76));
        root.addView(nav, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Makes text comparable for search: accents are split off and removed, then everything is
     * lowercased, so "Ação" becomes "acao". Null becomes an empty string.
     */
    private static String plain(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Linear lookup over the two parallel arrays.
     */
    private String statusLabel(String key) {
        for (int index = 0; index < STATUS_KEYS.length; index++) if (STATUS_KEYS[index].equals(key)) return STATUS_LABELS[index];
        return STATUS_LABELS[0];
    }

    /**
     * Colors follow the label text: "em leitura" and "pausad" override the selected colors, and
     * privacy words add an icon. A label containing a status and a privacy word gets both.
     */
    private TextView pill(String text, boolean selected) {
        int bg = selected ? PALE : 0xFFECEEE4, fg = selected ? GREEN : INK;
        String lower = text.toLowerCase(new Locale("pt", "BR"));
        if (lower.contains("em leitura")) { bg = MARKER_PALE; fg = MARKER; }
        else if (lower.contains("pausad")) { bg = 0xFFFBEFD0; fg = WARNING; }
        TextView v = txt(text, 12, fg, true); v.setPadding(d(10), d(5), d(10), d(5)); card(v, bg, 0, 9999);
        int icon = 0;
        if (lower.contains("privada") || lower.contains("só você")) icon = R.drawable.ic_brand_privada;
        else if (lower.contains("pública")) icon = R.drawable.ic_brand_publica;
        if (icon != 0) iconText(v, icon, fg, 14);
        return v;
    }

    private TextView privateLabel(String text) {
        TextView label = txt(text, 12, MUTED, true);
        iconText(label, R.drawable.ic_brand_privada, MUTED, 16);
        return label;
    }

    /**
     * Three states: private shelves are simply saved; public ones are either up to date or
     * pending, and pending says it is sending while a publish runs.
     */
    private TextView syncStatus(LibraryDb.Shelf shelf) {
        boolean pending = shelf.isPublic() && shelf.dirty;
        String label = shelf.isPublic()
                ? (pending ? (publishing ? "Enviando ao perfil…" : "Salvo no celular · envio pendente") : "Perfil atualizado")
                : "Salvo no celular";
        TextView status = txt(label, 12, pending ? WARNING : (shelf.isPublic() ? SUCCESS : MUTED), false);
        iconText(status, R.drawable.ic_brand_atualizar,
                pending ? WARNING : (shelf.isPublic() ? SUCCESS : MUTED), 15);
        return status;
    }

    /**
     * The percentage is rounded, e.g. page 57 of 230 is 5700 / 230 = 24.78, shown as 25. Without a
     * total the bar stays at 0 and the description says the total is missing.
     */
    private View readingProgress(LibraryDb.Book book) {
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(book.total > 0 ? Math.round(book.page * 100f / book.total) : 0);
        progress.setProgressTintList(ColorStateList.valueOf(MARKER));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFECEEE4));
        progress.setContentDescription(book.total > 0 ? Math.round(book.page * 100f / book.total) + "% da leitura" : "Total de páginas não informado");
        return progress;
    }

    /**
     * Finished books show the total instead of the bookmark; others show page of total, the page
     * alone, or not started when the page is 0.
     */
    private String pages(LibraryDb.Book book) {
        if ("finished".equals(book.status)) return book.total > 0 ? book.total + " páginas · concluído" : "Leitura concluída";
        return book.total > 0 ? "Pág. " + book.page + " de " + book.total : (book.page > 0 ? "Página " + book.page : "Ainda não iniciado");
    }

    // Decodifica somente o tamanho necessario e guarda o resultado no cache em memoria.
    private Bitmap cover(LibraryDb.Book book) {
        // Covers are cached by file name; a book without a file uses its id and title, so each
        // such book holds its own cached copy of the default image.
        String k = book.cover.isEmpty() ? book.id + ":" + book.title : book.cover;
        Bitmap b = images.get(k); if (b != null) return b;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory each cover takes in
            // the cache.
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            if (!book.cover.isEmpty()) {
                File f = new File(coverDir, book.cover);
                // Reads only the dimensions first; the loop then doubles the sample size until the
                // image fits 540 × 800. A 1600 × 2400 file goes 1 → 2 → 4 and decodes at 400 ×
                // 600.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
                o.inSampleSize = 1;
                while (bounds.outWidth / o.inSampleSize > 540 || bounds.outHeight / o.inSampleSize > 800) o.inSampleSize *= 2;
                b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            }
            // The bundled default image is used when the book has no file or the file failed to
            // decode.
            if (b == null) { InputStream in = getAssets().open("covers/default.png"); b = BitmapFactory.decodeStream(in, null, o); in.close(); }
        } catch (Exception ignored) { }
        if (b != null) images.put(k, b); return b;
    }

    /**
     * Covers are fitted inside the given box and clipped to the card's rounded outline.
     */
    private ImageView coverView(LibraryDb.Book book, int w, int h) {
        ImageView v = new ImageView(this); v.setImageBitmap(cover(book)); v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setContentDescription("Capa de " + book.title); v.setLayoutParams(lp(d(w), d(h))); card(v, PALE, 0, 3); v.setClipToOutline(true); return v;
    }

    /**
     * Rebuilds the home screen for the current filter. Shortcuts, dashboard and hero appear only
     * for the filters that need them; the list itself is filled by renderRows so search and sort
     * can refresh it without rebuilding the screen.
     */
    private void showHome() {
        if (!flushSummary()) { say("Seu resumo ainda não foi salvo. Tente salvar novamente."); return; }
        screen = "home"; currentBookId = null; frame(false); LinearLayout page = scrollBody();
        page.addView(caption("SEU CANTINHO DE LEITURA")); gap(page, 9);
        page.addView(heading("notes".equals(filter) ? "Minhas notas." : ("reading".equals(filter) ? "Em leitura." : ("finished".equals(filter) ? "Leituras concluídas." : "Minha estante.")), 32));
        gap(page, 9); page.addView(txt("notes".equals(filter) ? "As ideias que você quis guardar." : "Livros, ideias e páginas que ficam com você.", 12, MUTED, false));
        gap(page, 23);
        if ("all".equals(filter)) {
            addFriendsShortcuts(page);
            gap(page, 16);
            page.addView(button("Minhas estantes · organizar e compartilhar", false,
                    () -> showShelves()), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(47)));
            gap(page, 18);
            page.addView(button("Sugestões de leitura", false,
                    () -> showRecommendations("pending")), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            gap(page, 18); }

        // Contadores do painel e o livro em leitura atualizado mais recentemente.
        ArrayList<LibraryDb.Book> all = db.books(0);
        int reading = 0, finished = 0, readingNotes = 0; LibraryDb.Book current = null;
        for (LibraryDb.Book b : all) {
            if ("reading".equals(b.status)) { reading++; if (current == null || b.updated > current.updated) current = b; }
            if ("finished".equals(b.status)) finished++;
            readingNotes += b.noteCount;
        }
        if ("all".equals(filter) || "reading".equals(filter)) { addHero(page, current); gap(page, 16); }

        if ("all".equals(filter)) {
            // Two columns of KPI cards: index i goes to row i / 2 and column i % 2, so Notas (i =
            // 3) lands in row 1, column 1.
            GridLayout dash = new GridLayout(this); dash.setColumnCount(2);
            String[] labels = {"Na estante", "Em leitura", "Concluídos", "Notas"};
            int[] values = {all.size(), reading, finished, readingNotes};
            for (int i = 0; i < 4; i++) {
                LinearLayout kpi = col(); kpi.setGravity(Gravity.CENTER); pad(kpi, 11);
                card(kpi, WHITE, LINE, 8);
                kpi.addView(heading(String.valueOf(values[i]), 25)); gap(kpi, 5);
                kpi.addView(txt(labels[i], 9, MUTED, false));
                GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(i / 2), GridLayout.spec(i % 2, 1f));
                p.width = 0; p.height = ViewGroup.LayoutParams.WRAP_CONTENT; p.setMargins(d(4), d(4), d(4), d(4)); dash.addView(kpi, p); }
            page.addView(dash); gap(page, 25);
        }

        LinearLayout head = row(); resultHeading = txt("notes".equals(filter) ? "Suas anotações" : "Na sua estante", 15, INK, true);
        head.addView(resultHeading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Choosing a sort only re-renders the rows, keeping the search text and the rest of the
        // screen.
        if (!"notes".equals(filter)) head.addView(compactButton("Ordenar", false, () -> new AlertDialog.Builder(this).setTitle("Ordenar livros")
                .setSingleChoiceItems(new String[]{"Ordem da estante", "Título: A–Z", "Última atualização"}, sort, (d, which) -> { sort = which; renderRows(); d.dismiss(); }).show()), lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        page.addView(head); gap(page, 12);
        EditText search = input("notes".equals(filter) ? "Buscar nota, assunto ou livro…" : "Buscar título, autor ou categoria…", false);
        search.setSingleLine(true); search.setText(query); page.addView(search, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); gap(page, 14);
        // Each keystroke re-renders only the list, so the search field keeps focus and the
        // keyboard stays open.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int d){} public void onTextChanged(CharSequence s,int a,int b,int c){ query=s.toString(); renderRows(); } public void afterTextChanged(Editable e){} });
        if (!"notes".equals(filter)) {
            // Chips change the filter and rebuild the whole screen, because the heading and
            // dashboard depend on it.
            ButtonWrap filters = new ButtonWrap(); String[] keys = {"all", "reading", "want", "paused", "finished"}; String[] labels = {"Todos", "Em leitura", "Quero ler", "Pausados", "Concluídos"};
            for (int i = 0; i < keys.length; i++) { String f = keys[i]; filters.addView(compactButton(labels[i], filter.equals(f), () -> { filter = f; query = ""; showHome(); }), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
            page.addView(filters, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); gap(page, 16);
        }
        list = col(); page.addView(list); renderRows(); gap(page, 24);
        page.addView(txt("Salvo no celular · funciona sem internet", 10, MUTED, false));
        bottomNav();
    }

    /**
     * With no reading book the card invites the user to add or pick one; otherwise it shows that
     * book with a ribbon, progress and a continue button.
     */
    private void addHero(LinearLayout root, LibraryDb.Book favorite) {
        LinearLayout hero = col(); pad(hero, 16); card(hero, WHITE, 0, 22);
        hero.addView(caption(favorite == null ? "A PRÓXIMA PÁGINA É SUA" : "LENDO AGORA"));
        gap(hero, 16);
        if (favorite == null) {
            hero.addView(heading("Um livro.\nUm novo começo.", 32));
            gap(hero, 12);
            hero.addView(txt("Adicione seu primeiro livro e guarde suas descobertas.", 15, MUTED, false));
            gap(hero, 20);
            // The label is chosen when the card is built, but the action checks the database again
            // when tapped.
            hero.addView(button(db.books(0).isEmpty() ? "Adicionar meu primeiro livro" : "Escolher minha leitura", true, () -> {
                if (db.books(0).isEmpty()) editBook(null); else { if (list != null) list.requestFocus(); say("Toque em um livro abaixo para começar."); }
            }), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            LinearLayout line = row(); line.setGravity(Gravity.TOP);
            FrameLayout cover = new FrameLayout(this); cover.addView(coverView(favorite, 88, 132), new FrameLayout.LayoutParams(d(88), d(132)));
            // Bookmark ribbon drawn over the cover's top-right corner
            View ribbon = new View(this);
            // Ribbon outline of 11 × 38 dp: a rectangle whose bottom edge has a V notch rising to
            // 31 dp at the center.
            Path path = new Path(); path.moveTo(0,0); path.lineTo(d(11),0); path.lineTo(d(11),d(38)); path.lineTo(d(5.5f),d(31)); path.lineTo(0,d(38)); path.close();
            ribbon.setBackground(new ShapeDrawable(new PathShape(path, d(11), d(38)))); ((ShapeDrawable) ribbon.getBackground()).getPaint().setColor(MARKER);
            FrameLayout.LayoutParams mark = new FrameLayout.LayoutParams(d(11), d(38), Gravity.RIGHT|Gravity.TOP); mark.rightMargin = d(8); cover.addView(ribbon, mark);
            line.addView(cover, lp(d(88), d(132)));
            LinearLayout info = col(); LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); infoLp.leftMargin = d(16); line.addView(info, infoLp);
            info.addView(heading(favorite.title, 20)); gap(info, 6); info.addView(txt(favorite.author, 13, MUTED, false)); gap(info, 10);
            info.addView(readingProgress(favorite), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(12))); gap(info, 7);
            info.addView(txt(pages(favorite) + (favorite.total>0 ? " · " + Math.round(favorite.page*100f/favorite.total) + "%" : ""), 12, MUTED, false));
            hero.addView(line); gap(hero, 16);
            Button keep = button("Continuar leitura", true, () -> showBook(favorite.id, "reading"));
            // Replaces the primary background so this button uses the marker color instead of
            // green.
            keep.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24FFFFFF), shape(MARKER, 0, 14), null));
            hero.addView(keep, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        root.addView(hero, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Refills the home list from the database for the current filter, query and sort, then updates
     * the count and shows the empty state when nothing matched.
     */
    private void renderRows() {
        if (list == null || !"home".equals(screen)) return; list.removeAllViews(); int count=0; String q=plain(query);
        if("notes".equals(filter)) {
            for(LibraryDb.Note n: db.notes(null)) {
                // Search covers the note's text, subject, book title and page, so typing "42" also
                // finds notes on page 42.
                String hay=plain(n.text+" "+n.label+" "+n.bookTitle+" "+(n.page==null?"":n.page)); if(!q.isEmpty() && !hay.contains(q)) continue;
                list.addView(noteCard(n, true)); gap(list,11); count++;
            }
        } else {
            ArrayList<LibraryDb.Book> shown=new ArrayList<>();
            for(LibraryDb.Book b: db.books(sort)) {
                // Books are matched on status first, then on normalized title, author and
                // category.
                if(!"all".equals(filter) && !filter.equals(b.status)) continue;
                String hay=plain(b.title+" "+b.author+" "+b.category); if(!q.isEmpty() && !hay.contains(q)) continue;
                shown.add(b); count++;
            }
            if (!shown.isEmpty()) {
                // The ranked Top 3 layout only applies to the unfiltered, default-sorted shelf
                boolean original=sort==0&&"all".equals(filter)&&q.isEmpty();
                // Any filtered, searched or re-sorted view shows a button that returns to the
                // default view, the only one where the grid can be reordered.
                if(!original){list.addView(button("Organizar grade e Top 3",false,()->{sort=0;filter="all";query="";hideKeyboard();showHome();}),lp(LinearLayout.LayoutParams.MATCH_PARENT,d(44)));gap(list,12);}
                // The grid is editable only in the default view, so drag positions always refer to
                // the whole shelf order.
                list.addView(new RankedBookGrid("library", shown, original));
            }
        }
        resultHeading.setText(("notes".equals(filter)?"Suas anotações":"Na sua estante") + " · " + count);
        // The empty text explains why nothing is shown: a search with no results, no notes yet, an
        // empty library, or a filter with no matching books.
        if(count==0){
            LinearLayout empty=col(); pad(empty,25); card(empty,WHITE,LINE,10);
            empty.addView(heading("notes".equals(filter)?"Ideias que merecem ficar.":"Nenhum livro por aqui.",23)); gap(empty,12);
            String msg = !query.isEmpty()?"Tente buscar por outra palavra.": "notes".equals(filter)?"Abra um livro e toque em Notas para guardar uma descoberta.": db.books(0).isEmpty()?"Sua estante começa vazia. Adicione os livros que fazem parte da sua história.":"Abra um livro da estante para mudar sua situação de leitura.";
            empty.addView(txt(msg,12,MUTED,false)); gap(empty,18);
            empty.addView(button(db.books(0).isEmpty()?"Adicionar livro":"Ver toda a estante",false,()->{if(db.books(0).isEmpty()) editBook(null); else {filter="all";query="";showHome();}}));
            list.addView(empty);
        }
    }


    /**
     * Distinct tones for ranks 1 and 2; any other rank gets the third style.
     */
    private TextView rankBadge(int rank) {
        int bg=rank==1?0xFFF2E6BA:rank==2?0xFFE7EBE8:0xFFEEDAC9;
        int fg=rank==1?0xFF735615:rank==2?0xFF4E6158:0xFF79533A;
        TextView badge=txt(rank+"º lugar",10,fg,true); badge.setGravity(Gravity.CENTER); badge.setMinHeight(d(29)); badge.setPadding(d(6),d(5),d(6),d(5)); card(badge,bg,0,5); return badge;
    }
    /**
     * Rank badge, cover and a two-line title in one column; publicTopThree later reaches the cover
     * by its child index.
     */
    private LinearLayout podiumCell(LibraryDb.Book b,int rank){
        LinearLayout p=col(); pad(p,5); p.addView(rankBadge(rank),lp(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); gap(p,8);
        p.addView(coverView(b,60,95),lp(LinearLayout.LayoutParams.MATCH_PARENT,d(117))); gap(p,8);
        TextView title=heading(b.title,14); title.setMinHeight(d(46)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); p.addView(title,lp(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        p.setContentDescription(rank+"º lugar: "+b.title+", "+b.author); return p;
    }
    /**
     * The first three books of the given list, in that order, form the podium; tapping one opens
     * that book.
     */
    private View localTopThree(ArrayList<LibraryDb.Book> shown){
        LinearLayout row=row(); row.setGravity(Gravity.TOP);
        for(int i=0;i<Math.min(3,shown.size());i++){LibraryDb.Book b=shown.get(i);LinearLayout p=podiumCell(b,i+1);p.setOnClickListener(v->showBook(b.id,"reading"));p.setFocusable(true);row.addView(p,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));}
        return row;
    }
    /**
     * Builds throwaway Book objects from the JSON so the local podium layout and default cover can
     * be reused; the real covers then load into each cell.
     */
    private View publicTopThree(JSONArray winners,int generation,Runnable view){
        LinearLayout row=row(); row.setGravity(Gravity.TOP);
        // Child 2 of a podium cell is its cover image
        for(int i=0;i<Math.min(3,winners.length());i++){JSONObject w=winners.optJSONObject(i);if(w==null)continue;LibraryDb.Book b=new LibraryDb.Book();b.id=w.optString("id");b.title=w.optString("title");b.author=w.optString("author");LinearLayout p=podiumCell(b,i+1);loadPublicCover((ImageView)p.getChildAt(2),w.optString("cover"),generation);p.setOnClickListener(v->view.run());p.setFocusable(true);row.addView(p,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));}
        return row;
    }

    /**
     * Public covers are cached under a "public:" prefix so they cannot collide with local cover
     * file names.
     */
    private void loadPublicCover(ImageView image,String path,int generation){
        if(path.isEmpty())return; Bitmap cached=images.get("public:"+path); if(cached!=null){image.setImageBitmap(cached);return;}
        // Drop the result if the public shelf was left or rebuilt while loading
        online.publicCover(path,new OnlineClient.Callback<Bitmap>(){@Override public void success(Bitmap value){if(isDestroyed()||!"public-shelf".equals(screen)||generation!=publicShelfGeneration||!image.isAttachedToWindow()){value.recycle();return;}images.put("public:"+path,value);image.setImageBitmap(value);}@Override public void failure(Exception error){}});
    }

    private View bookCard(LibraryDb.Book b) {
        LinearLayout card = row(); pad(card, 13); boolean reading = "reading".equals(b.status);
        card(card, reading ? PALE : WHITE, reading ? BORDER : LINE, 9);
        ImageView cover = coverView(b, 53, 80); card.addView(cover);
        LinearLayout text = col(); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); lp.leftMargin = d(14); card.addView(text, lp);
        TextView title = heading(b.title, 16); title.setMaxLines(3); text.addView(title); gap(text, 4);
        TextView author = txt(b.author.isEmpty() ? "Autor a identificar" : b.author, 11, MUTED, false); author.setMaxLines(2); text.addView(author); gap(text,8);
        LinearLayout status = row(); status.addView(pill(statusLabel(b.status), reading));
        String extra = b.page > 0 ? "  " + pages(b) : (b.noteCount > 0 ? "  " + b.noteCount + " notas" : "");
        status.addView(txt(extra, 9, MUTED, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); text.addView(status);
        TextView arrow = txt("›", 25, GREEN, false); arrow.setPadding(d(9),0,0,0); card.addView(arrow);
        card.setOnClickListener(v -> guard(() -> showBook(b.id, "reading"))); card.setFocusable(true);
        card.setContentDescription(b.title + ", " + b.author + ", " + statusLabel(b.status) + ", " + pages(b));
        card.setForeground(new RippleDrawable(ColorStateList.valueOf(0x19214B3C), null, null));
        return card;
    }

    /**
     * Opens one book on one of its tabs; a book that no longer exists sends the user home instead.
     */
    private void showBook(String id, String tab) {
        if (!flushSummary()) { say("Seu resumo ainda não foi salvo. Tente novamente."); return; }
        LibraryDb.Book b = db.book(id); if (b == null) { showHome(); return; } screen = "book"; currentBookId = id; bookTab = tab; frame(true);
        // With large font scaling the header stacks vertically instead of side by side
        LinearLayout root = scrollBody(); boolean stack = getResources().getConfiguration().fontScale > 1.3f;
        LinearLayout top = stack ? col() : row(); top.setGravity(Gravity.TOP);
        LinearLayout coverBox = col(); ImageView cover = coverView(b, 88, 129); cover.setOnClickListener(v -> pickCover(b.id)); cover.setFocusable(true); cover.setContentDescription("Trocar capa de " + b.title); coverBox.addView(cover); top.addView(coverBox);
        // Stacked layout uses full width and a top margin; side by side uses weight 1 and a left
        // margin.
        LinearLayout info = col(); LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(stack ? LinearLayout.LayoutParams.MATCH_PARENT : 0, LinearLayout.LayoutParams.WRAP_CONTENT, stack?0:1); infoLp.leftMargin = stack?0:d(19); infoLp.topMargin = stack?d(12):0; top.addView(info, infoLp);
        info.addView(caption(b.category.isEmpty() ? "CATEGORIA A IDENTIFICAR" : b.category.toUpperCase(new Locale("pt", "BR"))));
        gap(info, 8); info.addView(heading(b.title, 25)); gap(info, 8);
        info.addView(txt(b.author.isEmpty() ? "Autor a identificar" : b.author, 12, MUTED, false)); gap(info, 13);
        info.addView(button("Remover livro", false, () -> confirmRemoveBook(b)), lp(LinearLayout.LayoutParams.WRAP_CONTENT, d(37))); root.addView(top); gap(root, 15);
        root.addView(button("Trocar capa", false, () -> pickCover(b.id)), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        gap(root,10);
        // The star in the label only selects the icon and is stripped from the text; the pt-BR
        // format writes 4.5 as "4,5".
        root.addView(button((b.rating>0?"★ "+String.format(new Locale("pt", "BR"), "%.1f", b.rating)+" de 5 · ":"★ ")+"Minha avaliação e resenha",false,()->editReview(b.id)),lp(LinearLayout.LayoutParams.MATCH_PARENT,d(44)));
        gap(root,10);
        root.addView(button("Organizar em estantes",false,()->chooseBookShelves(b.id)),lp(LinearLayout.LayoutParams.MATCH_PARENT,d(44)));
        gap(root,17);
        // Only finished books can be suggested, matching the check in confirmRecommendation.
        if("finished".equals(b.status)){root.addView(button("Sugerir a um amigo",false,()->chooseRecommendationFriend(b.id)),lp(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));gap(root,17);}
        ButtonWrap tabs = new ButtonWrap();
        String[] keys={"reading","summary","notes"}; String[] labels={"Leitura","Meu resumo","Notas ("+b.noteCount+")"};
        // Each tab rebuilds the whole book screen with the chosen tab, which flushes the summary
        // first.
        for(int i=0;i<3;i++){ String key=keys[i]; tabs.addView(compactButton(labels[i], bookTab.equals(key), () -> showBook(id, key)), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));}
        root.addView(tabs, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); gap(root, 23);
        if ("summary".equals(bookTab)) summaryPanel(root, b); else if ("notes".equals(bookTab)) notesPanel(root, b); else readingPanel(root, b);
    }

    /**
     * Status picker, bookmark card, page inputs and a save button for one book.
     */
    private void readingPanel(LinearLayout root, LibraryDb.Book b) {
        root.addView(txt("Minha leitura", 13, INK, true)); gap(root, 9);
        Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, STATUS_LABELS));
        // The spinner starts on the book's status; an unknown status leaves it at index 0.
        int current = 0; for (int i = 0; i < STATUS_KEYS.length; i++) if (STATUS_KEYS[i].equals(b.status)) current = i; spinner.setSelection(current); spinner.setMinimumHeight(d(48));
        root.addView(spinner, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Spinners report the initial selection once, so an unchanged status returns early instead
        // of saving and rebuilding in a loop. Marking a book finished also moves its page to the
        // total when one is known.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) { String status=STATUS_KEYS[pos]; LibraryDb.Book latest=db.book(b.id); if(latest==null||status.equals(latest.status)) return; latest.status=status; if("finished".equals(status)&&latest.total>0)latest.page=latest.total; guard(()->{db.save(latest);showBook(latest.id,"reading");say("reading".equals(status)?"Livro em destaque como sua leitura.":"Situação de leitura salva.");}); } @Override public void onNothingSelected(AdapterView<?> p) {} });
        gap(root, 20); LinearLayout marker = col(); pad(marker, 22); card(marker, WHITE, 0, 14);
        marker.addView(heading("finished".equals(b.status) ? "Leitura concluída" : "Página " + b.page, 28)); gap(marker, 8); marker.addView(readingProgress(b), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(12))); gap(marker, 10);
        // Remaining pages never go below zero, even when the page exceeds the total.
        marker.addView(txt(b.total > 0 ? Math.round(b.page * 100f / b.total) + "% da leitura · " + Math.max(0, b.total-b.page) + " páginas restantes" : "Informe o total de páginas para acompanhar o progresso.", 12, MUTED, false)); root.addView(marker); gap(root, 23);
        EditText page = input("Página onde parou", true); page.setText(String.valueOf(b.page)); EditText total = input("Total de páginas (opcional)", true); if (b.total > 0) total.setText(String.valueOf(b.total));
        labelInput(root, "Parei na página", page); labelInput(root, "Total de páginas (opcional)", total);
        // Rejects a page past the total. A page above 0 moves "want" to "reading", and a finished
        // book whose page drops below the total goes back to reading: page 120 of 300 on a
        // finished book saves it as reading.
        root.addView(button("Salvar onde parei", true, () -> { int p=number(page), t=number(total); if(t>0&&p>t){page.setError("A página não pode ultrapassar o total."); return;} LibraryDb.Book latest=db.book(b.id); latest.page=p; latest.total=t; if(p>0&&"want".equals(latest.status))latest.status="reading"; if("finished".equals(latest.status)&&t>0&&p<t)latest.status="reading"; db.save(latest); showBook(latest.id,"reading"); say("Marcador salvo na página "+p+"."); }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(47)));
        gap(root, 17); root.addView(txt("Seu marcador fica salvo no celular, mesmo ao fechar o app.", 11, MUTED, false));
        // The identification note is shown in a warning card while present; saving the book in the
        // editor clears it.
        if (!b.identification.isEmpty()) { gap(root, 20); TextView n=txt(b.identification + " Toque em Editar para corrigir o título.", 12, WARNING, false); pad(n,15); card(n,0xFFFBEFD0,0,8); root.addView(n); }
    }

    /**
     * Numeric fields accept at most six characters, so up to 999999 can be typed; number() is what
     * enforces the 0 to 100000 range, rejecting for example 150000 with its message.
     */
    private EditText input(String hint, boolean number) {
        EditText e=new EditText(this); e.setTextSize(15); e.setTypeface(sansFont); e.setMinHeight(d(48)); e.setTextColor(INK); e.setHintTextColor(MUTED); e.setHint(hint); e.setPadding(d(13),d(12),d(13),d(12)); e.setBackground(controlBackground(WHITE,BORDER,8)); e.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); if(number)e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); return e;
    }
    private void labelInput(LinearLayout parent, String label, View field) { parent.addView(txt(label, 13, INK, true)); gap(parent,8); parent.addView(field, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); gap(parent,17); }
    // Empty input counts as 0; anything outside 0..100000 is rejected with a user-facing message
    private int number(EditText e){ String raw=e.getText().toString().trim(); if(raw.isEmpty())return 0; try{int n=Integer.parseInt(raw); if(n<0||n>100000)throw new NumberFormatException(); return n;}catch(Exception ex){throw new IllegalArgumentException("Informe uma página de 0 a 100.000.");} }
  /**
   * Receives a chosen cover file that has already been written to coverDir.
   */
  interface CoverSelection { void selected(File cover); }

  /**
   * The private summary editor; its status line reports autosave progress.
   */
  private void summaryPanel(LinearLayout c, LibraryDb.Book b) {
    c.addView(heading("O livro nas suas palavras", 20)); gap(c, 8);
    c.addView(privateLabel("Meu resumo · só você vê"));
    gap(c, 8);
    c.addView(txt("Guarde a ideia central, o que aprendeu e o que ficou com você.", 12, MUTED, false));
    gap(c, 17);
    summaryStatus = txt("Salvo no celular", 10, MUTED, false);
    c.addView(summaryStatus);
    gap(c, 12);
    summaryEdit = input("Para mim, este livro fala sobre…", false);
    summaryEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    summaryEdit.setGravity(Gravity.TOP); summaryEdit.setTypeface(serifItalic);
    // The 200000-character cap matches the length restore clips summaries to.
    summaryEdit.setMinLines(10); summaryEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200000)});
    summaryEdit.setText(b.summary);
    c.addView(summaryEdit,lp(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); gap(c,15);
    // A failed flush throws so guard shows an error dialog; success only confirms with a toast.
    c.addView(button("Salvar resumo",true,()->{if(!flushSummary()) throw new IllegalStateException("Seu resumo ainda não foi salvo. Tente novamente."); say("Seu resumo foi salvo.");}),lp(LinearLayout.LayoutParams.MATCH_PARENT,d(46)));
    // Autosave the draft shortly after the user stops typing.
    summaryEdit.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int cc){}public void onTextChanged(CharSequence s,int a,int o,int n){draftBookId=b.id;draftSummary=s.toString();if(summaryStatus!=null)summaryStatus.setText("Salvando…");handler.removeCallbacks(saveSummaryTask);handler.postDelayed(saveSummaryTask,400);}public void afterTextChanged(Editable s){}});
  }

  /**
   * Returns true when nothing is pending or the write succeeded. On failure the draft is kept, so
   * the next call retries it, and callers refuse to navigate while it returns false.
   */
  private boolean flushSummary(){
    // Cancelling the timer prevents a second write of the same text right after this one.
    handler.removeCallbacks(saveSummaryTask);
    if(draftBookId==null||db==null)return true;
    try{db.summary(draftBookId,draftSummary);draftBookId=null;draftSummary=null;if(summaryStatus!=null)summaryStatus.setText("Salvo no celular");return true;}
    catch(Exception ignored){if(summaryStatus!=null)summaryStatus.setText("Não foi possível salvar. Tente novamente.");return false;}
  }

  /**
   * Notes of one book with a button to add more; an empty list shows an invitation instead.
   */
  private void notesPanel(LinearLayout c, LibraryDb.Book b) {
    c.addView(privateLabel("Minhas notas · só você vê")); gap(c,12);
    c.addView(txt("Partes que merecem ficar",16,INK,true)); gap(c,8);
    c.addView(txt("Trechos, ideias e descobertas, com a página de cada um.",12,MUTED,false));
    gap(c,17); c.addView(button("＋ Nova nota",true,()->editNote(b.id,null)),lp(LinearLayout.LayoutParams.MATCH_PARENT,d(45))); gap(c,19);
    ArrayList<LibraryDb.Note> notes=db.notes(b.id);
    if(notes.isEmpty()){c.addView(heading("O que chamou sua atenção?",23));gap(c,10);c.addView(txt("Uma frase, um pensamento ou uma descoberta. Escreva para encontrar depois.",12,MUTED,false));}
    for(LibraryDb.Note n:notes){c.addView(noteCard(n,false));gap(c,12);}
  }

  /**
   * One note: page pill, short date, optional subject, selectable text, and edit and remove
   * actions. bookLink adds a button back to the book, used on the all-notes list.
   */
  private View noteCard(LibraryDb.Note n,boolean bookLink){
    LinearLayout card=col(); pad(card,18); card(card,WHITE,LINE,9);
    LinearLayout header=row();
    header.addView(pill(n.page==null?"Sem página":"Pág. "+n.page,true));
    // Short day and month in pt-BR, from the note's last update time.
    TextView stamp=txt(new SimpleDateFormat("dd MMM",new Locale("pt","BR")).format(new Date(n.updated)),9,MUTED,false); stamp.setGravity(Gravity.END);
    header.addView(stamp,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); card.addView(header);
    if(!n.label.isEmpty()){gap(card,11);card.addView(txt(n.label,12,GREEN,true));}
    gap(card,13);TextView text=txt(n.text,16,INK,false);text.setTypeface(serifItalic);text.setTextIsSelectable(true);text.setLineSpacing(d(5),1f);card.addView(text);
    gap(card,14); if(bookLink){Button open=button(n.bookTitle,false,()->showBook(n.bookId,"notes"));open.setTextSize(10);card.addView(open,lp(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));gap(card,7);}
    LinearLayout actions=col();
    Button edit=button("Editar nota",false,()->editNote(n.bookId,n));
    // After removal the user stays where the card was: the book's notes tab or the home list.
    Button remove=button("Remover",false,()->new AlertDialog.Builder(this).setTitle("Remover esta nota?").setMessage("A anotação será removida deste livro.").setNegativeButton("Cancelar",null).setPositiveButton("Remover",(d,w)->guard(()->{db.deleteNote(n.id);if("book".equals(screen))showBook(n.bookId,"notes");else showHome();say("Nota removida.");})).show());
    actions.addView(edit,lp(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); gap(actions,8); actions.addView(remove,lp(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); card.addView(actions);
    return card;
  }

  /**
   * Wraps a form in a scroll view so long dialogs stay usable on small screens.
   */
  private ScrollView dialogScroll(LinearLayout content){
    ScrollView scroll=new ScrollView(this); scroll.setPadding(d(21),d(15),d(21),d(5)); scroll.addView(content); return scroll;
  }

  /**
   * Flushes first so the editor's save, which rebuilds the book screen, cannot discard summary
   * text.
   */
  private void editBook(LibraryDb.Book b){
    if(!flushSummary()){say("Seu resumo ainda não foi salvo. Tente novamente.");return;}
    bookEditor=new BookEditor(b,null); bookEditor.show();
  }
  /**
   * Opens a dialog to add or edit a note; a new note starts at the book's current bookmark page.
   */
  private void editNote(String bookId,LibraryDb.Note n){
    if(!flushSummary()){say("Seu resumo ainda não foi salvo. Tente novamente.");return;}
    LibraryDb.Book book=db.book(bookId); if(book==null)return;
    LinearLayout form=col();
    EditText pageInput=input("Página (opcional)",true); EditText labelInput=input("Uma ideia, uma frase…",false); EditText textInput=input("O trecho que me chamou a atenção foi…",false); textInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); textInput.setGravity(Gravity.TOP); textInput.setMinLines(5);
    labelInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
    textInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50000)});
    if(n!=null){if(n.page!=null)pageInput.setText(String.valueOf(n.page));labelInput.setText(n.label);textInput.setText(n.text);}else if(book.page>0)pageInput.setText(String.valueOf(book.page));
    labelInput(form,"Página (opcional)",pageInput); labelInput(form,"Assunto (opcional)",labelInput); labelInput(form,"Sua anotação",textInput);
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle(n==null?"Nova nota":"Editar nota").setView(dialogScroll(form)).setNegativeButton("Cancelar",null).setPositiveButton("Salvar nota",null).create();
    // Replace the default click handler so the dialog stays open on validation errors.
    dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->guard(()->{
      if(textInput.getText().toString().trim().isEmpty()){textInput.setError("Escreva sua anotação.");return;}
      // An empty page field stores no page; otherwise number() validates it and throws a message
      // that guard shows while the dialog stays open.
      LibraryDb.Note note=n==null?new LibraryDb.Note():n; note.bookId=bookId; note.page=pageInput.getText().toString().trim().isEmpty()?null:Integer.valueOf(number(pageInput)); note.label=labelInput.getText().toString().trim(); note.text=textInput.getText().toString().trim();
      db.saveNote(note); dialog.dismiss(); if("book".equals(screen))showBook(bookId,"notes"); else showHome(); say("Sua nota foi salva.");})));
    dialog.show();
  }
  private void confirmRemoveBook(LibraryDb.Book b){
    // Also removes the cover file, then clears the whole image cache so no bitmap of the removed
    // book stays cached.
    new AlertDialog.Builder(this).setTitle("Remover da estante?").setMessage("“"+b.title+"” será removido, junto com seu resumo, capa e "+b.noteCount+" notas.")
      .setNegativeButton("Cancelar",null).setPositiveButton("Remover livro",(d,w)->guard(()->{flushSummary(); db.delete(b.id); if(!b.cover.isEmpty())new File(coverDir,b.cover).delete(); images.evictAll(); showHome(); say("Livro removido da estante.");})).show();
  }


  /**
   * Opens the system document picker for images; the result comes back as PICK_COVER.
   */
  private void launchGallery(){
    Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*"); startActivityForResult(i,PICK_COVER);
  }

  /**
   * Offers online suggestions or the gallery. For the gallery, pickBookId records the book because
   * the result arrives later in onActivityResult.
   */
  private void pickCover(String bookId){
    if(!flushSummary()) return; LibraryDb.Book book=db.book(bookId); if(book==null)return;
    String[] labels={"Buscar capas sugeridas","Escolher da minha galeria"};
    new AlertDialog.Builder(this).setTitle("Escolher capa").setItems(labels,(d,i)->{if(i==0)suggestCovers(book.title,book.author,cover->applyCover(bookId,cover));else{pickBookId=bookId;launchGallery();}}).show();
  }

  /**
   * The new file is deleted if the book is gone or the save fails; the old cover file is removed
   * only after the save succeeds.
   */
  private void applyCover(String bookId,File cover){
    LibraryDb.Book book=db.book(bookId); if(book==null){cover.delete();return;} String old=book.cover; book.cover=cover.getName();
    try{db.save(book);}catch(Exception e){cover.delete();throw e;}
    if(!old.isEmpty())new File(coverDir,old).delete(); images.evictAll(); showBook(bookId,bookTab); say("Capa salva no celular.");
  }

  /**
   * Saves a downloaded bitmap under a random name at JPEG quality 85; a failed write deletes the
   * partial file.
   */
  private File storeCover(Bitmap bitmap) throws Exception{
    File file=new File(coverDir,"cover-"+UUID.randomUUID()+".jpg");
    try(FileOutputStream out=new FileOutputStream(file)){
      if(!bitmap.compress(Bitmap.CompressFormat.JPEG,85,out))throw new IllegalStateException("Não foi possível salvar a capa.");
      return file;
    }catch(Exception e){ file.delete(); throw e; }
  }

  /**
   * Shows a search dialog whose results can be saved as a cover for the caller. One-element arrays
   * hold the current request, token and choosing flag so the dismiss listener, the click handler
   * and the callbacks share and update the same values.
   */
  private void suggestCovers(String initialTitle,String initialAuthor,CoverSelection selection){
    LinearLayout form=col(); EditText titleInput=input("Título do livro",false); EditText authorInput=input("Autor (opcional)",false); titleInput.setText(initialTitle); authorInput.setText(initialAuthor);
    labelInput(form,"Título ou ISBN da edição",titleInput); labelInput(form,"Autor (opcional)",authorInput);
    form.addView(txt("Ao buscar, título, autor ou ISBN são consultados no Google Books, na Open Library e, por ISBN, na BrasilAPI. Resumos e notas não são enviados aos catálogos. Confira a edição antes de escolher a capa.",11,MUTED,false)); gap(form,14);
    Button searchButton=button("Buscar capas",true,()->{}); form.addView(searchButton,lp(LinearLayout.LayoutParams.MATCH_PARENT,d(44))); gap(form,13);
    TextView status=txt("Busque para ver as capas disponíveis.",12,MUTED,false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); form.addView(status); gap(form,12);
    LinearLayout results=col(); form.addView(results);
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Capas sugeridas").setView(dialogScroll(form)).setNegativeButton("Fechar",null).create();
    // The token invalidates callbacks from superseded searches or a dismissed dialog.
    Future<?>[] request=new Future<?>[]{null}; int[] token={0}; boolean[] choosing={false};
    // Closing the dialog bumps the token and cancels the request, so any late result is ignored.
    dialog.setOnDismissListener(d->{token[0]++; Future<?> current=request[0]; if(current!=null)current.cancel(true);});
    searchButton.setOnClickListener(new CoverSearchClick(this,titleInput,request,token,choosing,results,status,searchButton,authorInput,dialog,selection));
    dialog.show();
    // With a title already known the first search starts immediately.
    if(!initialTitle.trim().isEmpty())searchButton.performClick();
  }

  /** The search button's click handler, reached through CoverSearchClick. */
  void searchCovers(EditText titleInput,Future<?>[] request,int[] token,boolean[] choosing,LinearLayout results,TextView status,Button searchButton,EditText authorInput,AlertDialog dialog,CoverSelection selection,View v){
      // The title is required; the author is optional.
      String searchTitle=titleInput.getText().toString().trim(); if(searchTitle.isEmpty()){titleInput.setError("Digite o título do livro.");return;}
      // A new search cancels the previous request and takes a new token; results tagged with an
      // older token are dropped.
      Future<?> current=request[0]; if(current!=null)current.cancel(true); int mine=++token[0]; choosing[0]=false; results.removeAllViews(); status.setText("Procurando capas…"); searchButton.setEnabled(false);
      request[0]=catalog.search(searchTitle,authorInput.getText().toString().trim(),new CoverCatalog.Callback<ArrayList<CoverCatalog.Result>>(){
        // Results are dropped when the activity or dialog is gone, a newer search started, or a
        // cover is already being saved.
        @Override public void success(ArrayList<CoverCatalog.Result> found){if(isDestroyed()||!dialog.isShowing()||mine!=token[0]||choosing[0])return; searchButton.setEnabled(true); results.removeAllViews(); status.setText(found.isEmpty()?"Nenhuma capa foi encontrada nos catálogos. Confira o título, tente o ISBN ou escolha uma foto da galeria.":"Escolha a capa do seu exemplar. Pode haver edições diferentes.");
          for(CoverCatalog.Result cover:found){LinearLayout item=row();item.setGravity(Gravity.TOP);pad(item,12);card(item,WHITE,LINE,8);
            ImageView image=new ImageView(MainActivity.this);image.setImageBitmap(cover.preview);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setContentDescription("Capa sugerida de "+cover.title);item.addView(image,lp(d(61),d(91)));LinearLayout text=col();LinearLayout.LayoutParams weight=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);weight.leftMargin=d(12);item.addView(text,weight);
            TextView title=txt(cover.title,12,INK,true);title.setMaxLines(3);text.addView(title);gap(text,4);text.addView(txt(cover.author,10,MUTED,false));if(!cover.isbn.isEmpty()){gap(text,4);text.addView(txt("ISBN "+cover.isbn,10,MUTED,false));}gap(text,8);
            // choosing blocks a second tap and stale search results while the full image
            // downloads. The download reuses request[0], so closing the dialog cancels it too.
            Button use=button("Usar esta capa",false,()->{if(choosing[0])return;choosing[0]=true;searchButton.setEnabled(false);status.setText("Salvando a capa no celular…");request[0]=catalog.fullSize(cover,new CoverCatalog.Callback<Bitmap>(){
              // The saved file goes to the caller and the dialog closes; on error the file is
              // deleted and the buttons are re-enabled. The bitmap is recycled in every case,
              // since only the file is kept.
              @Override public void success(Bitmap bitmap){if(isDestroyed()||!dialog.isShowing()){bitmap.recycle();return;} File saved=null; try{saved=storeCover(bitmap);selection.selected(saved);dialog.dismiss();}catch(Exception ignored){if(saved!=null)saved.delete();choosing[0]=false;searchButton.setEnabled(true);status.setText("Não foi possível salvar a capa. Tente novamente.");}finally{bitmap.recycle();}}
              @Override public void failure(){if(!isDestroyed()&&dialog.isShowing()){choosing[0]=false;searchButton.setEnabled(true);status.setText("Não foi possível baixar a capa. Tente novamente ou escolha uma foto da galeria.");}}});});
            text.addView(use,lp(LinearLayout.LayoutParams.MATCH_PARENT,d(40)));results.addView(item);gap(results,10);}
        }
        // A failure is shown only for the latest search in a dialog that is still open.
        @Override public void failure(){if(!isDestroyed()&&dialog.isShowing()&&mine==token[0]){searchButton.setEnabled(true);status.setText("Não foi possível consultar as capas. Os catálogos ou as imagens não responderam. Tente novamente pelo ISBN ou escolha uma foto da galeria.");}}});
  }

  @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){
    super.onRequestPermissionsResult(request,permissions,results);
    // After the permission answer, background checks are scheduled and one check runs now; the
    // notification screen is rebuilt to show the new state.
    if(request==AppNotifications.PERMISSION_REQUEST){AppNotifications.schedule(this);AppNotifications.checkSoon(this,true);if("notifications".equals(screen))showNotificationSettings();}
  }

  /**
   * Acts on the notificationAction extra of a notification tap.
   */
  private void openNotification(Intent intent){
    if(intent==null)return; String action=intent.getStringExtra("notificationAction"); if(action==null)return;
    // Removing the extra stops the same intent from repeating the action when it is handed back
    // again later.
    intent.removeExtra("notificationAction");
    if("friends".equals(action)){getSystemService(NotificationManager.class).cancel(AppNotifications.FRIENDS);showFriends();}
    else if("recommendations".equals(action))showRecommendations("pending");
    else if("update".equals(action)){
      pendingUpdateNotice=true;
      // If the activity is not resumed yet, onResume runs the check instead.
      if(activityResumed&&updater!=null){pendingUpdateNotice=false;updater.check(true);}
    }
  }

    /**
     * Three switches stored in the notification preferences, each on by default.
     */
    private void showNotificationSettings() {
        if (!flushSummary()) return;
        screen = "notifications";
        frame(true);
        LinearLayout c = scrollBody();
        c.addView(caption("FIQUE POR DENTRO"));
        gap(c, 12);
        c.addView(heading("Notificações.", 31));
        gap(c, 17);
        c.addView(txt("Receba avisos de pedidos de amizade, livros sugeridos por amigos e novas versões do VLO Livros.", 14, MUTED, false));
        gap(c, 21);
        SharedPreferences p = AppNotifications.prefs(this);
        CheckBox friends = new CheckBox(this);
        friends.setText("Pedidos de amizade");
        friends.setTextColor(INK);
        friends.setTextSize(15);
        friends.setMinHeight(d(52));
        friends.setChecked(p.getBoolean("friends", true));
        c.addView(friends, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        CheckBox recommendations = new CheckBox(this);
        recommendations.setText("Sugestões de leitura de amigos");
        recommendations.setTextColor(INK);
        recommendations.setTextSize(15);
        recommendations.setMinHeight(d(52));
        recommendations.setChecked(p.getBoolean("recommendations", true));
        c.addView(recommendations, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Listeners are attached after setChecked, so loading the stored value does not fire them.
        // Turning a switch off also clears its visible notification; turning it on asks for
        // permission and checks right away.
        recommendations.setOnCheckedChangeListener((b, on) -> {
            p.edit().putBoolean("recommendations", on).apply();
            if (!on) AppNotifications.dismissRecommendations(this);
            AppNotifications.schedule(this);
            if (on) { AppNotifications.ask(this, true); AppNotifications.checkSoon(this, true); }
        });
        CheckBox updates = new CheckBox(this);
        updates.setText("Atualizações do aplicativo");
        updates.setTextColor(INK);
        updates.setTextSize(15);
        updates.setMinHeight(d(52));
        updates.setChecked(p.getBoolean("updates", true));
        c.addView(updates, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        friends.setOnCheckedChangeListener((b, on) -> {
            p.edit().putBoolean("friends", on).apply();
            if (!on) getSystemService(NotificationManager.class).cancel(AppNotifications.FRIENDS);
            AppNotifications.schedule(this);
            if (on) { AppNotifications.ask(this, true); AppNotifications.checkSoon(this, true); }
        });
        updates.setOnCheckedChangeListener((b, on) -> {
            p.edit().putBoolean("updates", on).apply();
            if (!on) getSystemService(NotificationManager.class).cancel(AppNotifications.UPDATE);
            AppNotifications.schedule(this);
            if (on) { AppNotifications.ask(this, true); AppNotifications.checkSoon(this, true); }
        });
        gap(c, 16);
        // The text and the button's action depend on whether the system currently allows
        // notifications.
        c.addView(txt(AppNotifications.allowed(this) ? "Notificações permitidas no Android." : "Permita as notificações no Android para receber os avisos.", 12, MUTED, false));
        gap(c, 14);
        c.addView(button(AppNotifications.allowed(this) ? "Configurar no Android" : "Permitir notificações", true, () -> {
            if (AppNotifications.allowed(this)) AppNotifications.systemSettings(this);
            else AppNotifications.ask(this, true);
        }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(48)));
        gap(c, 10);
        c.addView(button("Verificar agora", false, () -> {
            AppNotifications.ask(this, true);
            AppNotifications.checkSoon(this, true);
            say("Verificação solicitada. Novidades aparecerão nas notificações.");
        }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(47)));
        gap(c, 19);
        c.addView(txt("Os avisos dependem de internet. A verificação em segundo plano acontece aproximadamente a cada 15 minutos e pode ser adiada pela economia de bateria do Android. Com o app aberto, a verificação é mais frequente. As atualizações precisam ser instaladas por você.", 12, MUTED, false));
    }

    /**
     * Menu to the account, notifications, update check, backup export and import, and help.
     */
    private void showSettings() {
        if (!flushSummary()) { say("Seu resumo ainda não foi salvo. Tente novamente."); return; }
        screen = "settings";
        frame(true);
        LinearLayout c = scrollBody();
        c.addView(caption("DO SEU JEITO"));
        gap(c, 11);
        c.addView(heading("Seu VLO Livros.", 31));
        gap(c, 16);
        c.addView(button("Meu perfil, estantes e amigos", true, () -> showAccount()), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(48)));
        gap(c, 10);
        c.addView(button("Notificações de amigos e atualizações", false, () -> showNotificationSettings()), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(48)));
        gap(c, 10);
        c.addView(button("Verificar atualizações", false, () -> updater.check(true)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(48)));
        gap(c, 13);
        c.addView(txt("Um livro, uma planta e um V.\nLeitura que cria raízes.", 14, MUTED, false));
        gap(c, 25);
        LinearLayout local = col(); pad(local, 20); card(local, WHITE, LINE, 10);
        local.addView(txt("Sua estante, sempre com você", 15, INK, true)); gap(local, 11);
        local.addView(txt("Livros, resumos, capas e notas ficam no celular e funcionam sem internet. Crie estantes separadas e escolha quais deseja compartilhar. Seu perfil mostra apenas as públicas. As amizades dependem de convite e aceite. Resumos e notas são sempre pessoais. A conexão Google permite sincronizar os livros entre aparelhos quando estiver disponível. A busca de capas consulta Google Books e Open Library. Você também pode escolher uma imagem da galeria.", 12, MUTED, false)); c.addView(local);
        gap(c, 24);
        c.addView(txt("Cópia de segurança", 16, INK, true)); gap(c, 9);
        c.addView(txt("Exporte uma cópia antes de trocar de celular ou desinstalar o aplicativo. O backup inclui suas imagens, páginas, resumos e notas.", 12, MUTED, false));
        gap(c, 18);
        c.addView(button("Exportar backup", true, () -> {
            flushSummary();
            // The system save dialog creates the file; the result returns as EXPORT_BACKUP with
            // the chosen URI, and onActivityResult writes the backup there.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/json");
            i.putExtra(Intent.EXTRA_TITLE, "VLO-Livros-backup-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json");
            startActivityForResult(i, EXPORT_BACKUP);
        }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(47)));
        gap(c, 11);
        c.addView(button("Importar backup", false, () -> {
            // Accepts any type but lists JSON, plain text and binary, since storage apps may label
            // a backup file differently.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/plain", "application/octet-stream"});
            startActivityForResult(i, IMPORT_BACKUP);
        }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(47)));
        gap(c, 25);
        c.addView(txt("A estante começa vazia. Ao adicionar um livro, escolha uma capa sugerida, use sua galeria ou deixe a capa padrão. As sugestões podem ser de outra edição; confira antes de escolher.", 11, MUTED, false));
        gap(c, 18);
        c.addView(button("Privacidade e ajuda", false, () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://reading-app.example/privacidade")))));
        gap(c, 18);
        c.addView(txt("VLO Livros · versão 2.9.0\nSua estante, suas palavras. · Sem anúncios", 10, MUTED, false));
    }

    /**
     * Completes a pending browser sign-in; success opens the account and runs a sync that reports
     * its result.
     */
    private void finishOnlineLogin() {
        if (online != null && online.pending()) online.finishLogin(new OnlineClient.Callback<Boolean>() {
            @Override public void success(Boolean ok) { if (ok) { showAccount(); syncOnline(true); } }
            @Override public void failure(Exception e) { onlineError(e); }
        });
    }

    /**
     * Runs one sync, then refreshes the screen that shows synced data; failures are reported only
     * when the user asked for the sync.
     */
    private void syncOnline(boolean visibleMessage) {
        if (online == null || !online.canSync() || syncing) return;
        // Save the summary being edited first; if that fails, skip the sync.
        if (!flushSummary()) return;
        syncing = true;
        online.sync(new OnlineClient.Callback<Integer>() {
            @Override public void success(Integer count) {
                syncing = false; lastOnlineError = "";
                // Synced books may bring new cover files, so cached bitmaps are dropped.
                images.evictAll();
                if ("account".equals(screen)) showAccount();
                else if ("home".equals(screen)) showHome();
                else if ("book".equals(screen) && summaryEdit == null) showBook(currentBookId, bookTab);
                if (visibleMessage) say("Sua estante está sincronizada.");
            }
            @Override public void failure(Exception e) {
                syncing = false; lastOnlineError = e.getMessage();
                if (visibleMessage) onlineError(e);
            }
        });
    }

    /**
     * A sync conflict offers the local or the online version of the book; other errors go to the
     * generic dialog.
     */
    private void onlineError(Exception e) {
        lastOnlineError = e.getMessage();
        if (e instanceof OnlineClient.Conflict) {
            OnlineClient.Conflict c = (OnlineClient.Conflict) e;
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

    /**
     * Marks syncing so the automatic sync waits; a failure goes back through onlineError, which
     * can show another conflict.
     */
    private void resolveOnline(OnlineClient.Conflict c, boolean local) {
        syncing = true;
        online.resolve(c, local, new OnlineClient.Callback<Integer>() {
            @Override public void success(Integer pending) {
                syncing = false; lastOnlineError = "";
                images.evictAll();
                showAccount(); say("Versão escolhida e estante sincronizada.");
            }
            @Override public void failure(Exception e) { syncing = false; onlineError(e); }
        });
    }

    /**
     * Opens the system share sheet with plain text.
     */
    private void shareText(String text) {
        Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, "Compartilhar leitura"));
    }

    /**
     * Rebuilds the shelf list or the open shelf after publish changes; skipped during a drag so
     * the grid is not torn down under the finger.
     */
    private void refreshShelfScreen() {
        if (gridDragging) return;
        if ("shelves".equals(screen)) showShelves(false);
        else if ("my-shelf".equals(screen)) showMyShelf(currentShelfId);
    }

    /**
     * Runs next once a sharing profile exists. It starts sign-in when required, creates the
     * profile without asking when sharing is already set up, or asks for a display name first.
     */
    private void ensureProfile(Runnable next) {
        if (online.needsGoogleLogin()) { connectGoogle(); return; }
        if (online.sharingReady()) {
            online.createSharingProfile("", new OnlineClient.Callback<JSONObject>() {
                @Override public void success(JSONObject r) { next.run(); }
                @Override public void failure(Exception e) { onlineError(e); }
            });
            return;
        }
        // A user id without sharing ready sends the user to the account screen instead of creating
        // another profile.
        if (!online.cachedUser().optString("id").isEmpty()) { showAccount(); return; }
        LinearLayout c = col();
        c.addView(txt("Escolha o nome que aparecerá nas suas estantes públicas e nos convites de amizade. Sua biblioteca continua privada até você escolher uma estante para compartilhar.", 13, MUTED, false));
        gap(c, 18);
        EditText name = input("Como você quer aparecer?", false);
        name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        labelInput(c, "Nome do perfil", name);
        c.addView(txt("Este perfil fica vinculado a este celular. Antes de desinstalar, torne as estantes privadas ou exclua o perfil online. O backup guarda seus livros, mas não o acesso ao perfil.", 11, MUTED, false));
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Seu perfil de leitura")
            .setView(dialogScroll(c))
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Criar meu perfil", null).create();
        dialog.show();
        // The listener is set after show() so an empty name keeps the dialog open; the button
        // stays disabled while the request runs and comes back on failure.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = name.getText().toString().trim();
            if (value.isEmpty()) { name.setError("Informe seu nome de exibição."); return; }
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

    /**
     * True when any local shelf is public.
     */
    private boolean hasPublicShelves() {
        for (LibraryDb.Shelf s : db.shelves()) if (s.isPublic()) return true;
        return false;
    }

    private void showShelves() { showShelves(true); }

    /**
     * refreshRemote fetches the online shelf state once; its callback rebuilds with false so the
     * refresh does not loop, and only while this screen is still showing.
     */
    private void showShelves(boolean refreshRemote) {
        if (!flushSummary()) return;
        screen = "shelves";
        frame(true);
        LinearLayout c = scrollBody();
        c.addView(caption("SUAS LEITURAS, SEU ESPAÇO"));
        gap(c, 10);
        c.addView(heading("Minhas estantes.", 31));
        gap(c, 12);
        c.addView(txt("Organize seus livros em estantes separadas. Cada uma começa privada; só as públicas aparecem para quem visita seu perfil.", 13, MUTED, false));
        gap(c, 19);
        c.addView(button("Criar estante", true, () -> editShelf(null)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(47)));
        gap(c, 10);
        c.addView(button(online.sharingReady() ? "Meu perfil e amigos" : "Criar meu perfil", false, () -> ensureProfile(() -> showAccount())), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(45)));
        gap(c, 10);
        c.addView(button("Abrir estante de outra pessoa", false, () -> showCommunity()), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(45)));
        gap(c, 23);
        // This holds the last refreshShelves failure. It is shown above the cards while the public
        // link may still serve older data. A failure without a message leaves it null.
        if (!"".equals(lastPublishError)) {
            c.addView(txt("O link ainda mostra a última versão enviada. " + (lastPublishError == null ? "Tente novamente." : lastPublishError), 12, WARNING, false));
            gap(c, 16);
        }
        for (LibraryDb.Shelf s : db.shelves()) {
            LinearLayout card = col(); pad(card, 20); card(card, WHITE, LINE, 10);
            card.addView(pill(s.isPublic() ? "Pública · pode receber visitas" : "Privada · só você", s.isPublic()));
            gap(card, 12);
            card.addView(heading(s.name, 26));
            gap(card, 8);
            card.addView(syncStatus(s));
            gap(card, 8);
            card.addView(txt(s.count + " livros" + (s.library() ? " · inclui toda a biblioteca" : ""), 12, MUTED, false));
            if (!s.description.isEmpty()) { gap(card, 9); card.addView(txt(s.description, 13, INK, false)); }
            if (s.isPublic()) {
                gap(card, 10);
                // Public shelves show either the pending state or when the link was last updated.
                String status = s.dirty ? "Alterações no celular aguardam envio ao link."
                    : "Link atualizado em " + new SimpleDateFormat("dd/MM 'às' HH:mm", new Locale("pt", "BR")).format(new Date(s.published));
                card.addView(txt(status, 11, MUTED, false));
            }
            gap(card, 17);
            card.addView(button("Ver e organizar livros", false, () -> showMyShelf(s.id)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            gap(card, 9);
            card.addView(button(s.isPublic() ? "Atualizar e compartilhar link" : "Compartilhar esta estante", true, () -> shareShelf(s.id)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46)));
            if (s.isPublic()) { gap(card, 9); card.addView(button("Tornar privada", false, () -> privatizeShelf(s.id)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44))); }
            c.addView(card); gap(c, 16);
        }
        c.addView(txt("Um livro pode estar em várias estantes. Seus resumos, notas e marcador de página não são compartilhados.", 11, MUTED, false));
        if (refreshRemote && online.sharingReady()) {
            online.refreshShelves(new OnlineClient.Callback<Boolean>() {
                @Override public void success(Boolean r) { lastPublishError = ""; if ("shelves".equals(screen)) showShelves(false); }
                @Override public void failure(Exception e) {
                    lastPublishError = e.getMessage();
                    if ("shelves".equals(screen)) showShelves(false);
                }
            });
        }
    }

    /**
     * One shelf with its sharing actions and its grid; a missing shelf sends the user back to the
     * list.
     */
    private void showMyShelf(String id) {
        if (!flushSummary()) return;
        LibraryDb.Shelf s = db.shelf(id); if (s == null) { showShelves(); return; }
        screen = "my-shelf"; currentShelfId = id; frame(true);
        LinearLayout c = scrollBody();
        c.addView(pill(s.isPublic() ? "Pública · aparece no perfil" : "Privada · só você", s.isPublic()));
        gap(c, 10);
        c.addView(syncStatus(s));
        gap(c, 12);
        c.addView(heading(s.name, 31));
        gap(c, 10);
        c.addView(txt(s.count + " livros" + (s.description.isEmpty() ? "" : "\n\n" + s.description), 13, MUTED, false));
        gap(c, 19);
        c.addView(button(s.library() ? "Editar nome e descrição" : "Editar estante e escolher livros", false, () -> editShelf(s)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46)));
        gap(c, 10);
        c.addView(button(s.isPublic() ? "Atualizar e compartilhar link" : "Compartilhar esta estante", true, () -> shareShelf(id)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46)));
        gap(c, 9);
        if (s.isPublic()) { c.addView(button("Tornar privada", false, () -> privatizeShelf(id)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44))); gap(c, 9); }
        c.addView(button("Voltar às minhas estantes", false, () -> showShelves()), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
        gap(c, 21);
        if (s.library()) c.addView(txt("Esta estante contém todos os seus livros. Para compartilhar só alguns, crie uma nova estante e escolha os títulos.", 12, MUTED, false));
        else if (s.count == 0) c.addView(txt("Escolha os livros que quer colocar aqui. Eles continuam também na sua biblioteca.", 13, MUTED, false));
        gap(c, 14);
        // Here the grid is always editable, because it shows the whole shelf in its saved order.
        if (s.count > 0) c.addView(new RankedBookGrid(id, db.shelfBooks(id), true));
        if (!s.library()) {
            gap(c, 18);
            // Removal goes through the online client even for a private shelf, and the list is
            // shown only on success.
            c.addView(button("Remover esta estante", false, () -> new AlertDialog.Builder(this).setTitle("Remover esta estante?").setMessage("O link deixará de funcionar. Os livros, notas e resumos continuam na sua biblioteca.").setNegativeButton("Cancelar", null).setPositiveButton("Remover estante", (d,w) -> online.removeShelf(id, new OnlineClient.Callback<Boolean>() { @Override public void success(Boolean r) { showShelves(); } @Override public void failure(Exception e) { onlineError(e);} })).show()), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
        }
    }
    /**
     * Creates or edits a shelf. The library shelf cannot choose books; other shelves pick theirs
     * from a checklist.
     */
    private void editShelf(LibraryDb.Shelf existing) {
        LibraryDb.Shelf shelf = existing == null ? new LibraryDb.Shelf() : existing;
        HashSet<String> selected = existing == null ? new HashSet<>() : db.members(shelf.id);
        LinearLayout body = col();
        EditText name = input("Nome da estante", false); name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        name.setText(shelf.name); labelInput(body, "Nome", name);
        EditText description = input("Sobre esta estante (opcional)", false);
        description.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        description.setText(shelf.description); labelInput(body, "Descrição", description);
        if (!shelf.library()) {
            Button choose = button("Escolher livros · " + selected.size(), false, () -> {});
            choose.setOnClickListener(v -> {
                // Books are listed with sort index 1, the same index the home dialog uses for
                // title order.
                ArrayList<LibraryDb.Book> books = db.books(1);
                String[] titles = new String[books.size()]; boolean[] on = new boolean[books.size()];
                // The checklist edits a copy; only Usar seleção copies it back, so Cancelar leaves
                // the selection unchanged.
                HashSet<String> temp = new java.util.HashSet<>(selected);
                for (int i = 0; i < books.size(); i++) {
                    titles[i] = books.get(i).title + (books.get(i).author.isEmpty() ? "" : " — " + books.get(i).author);
                    on[i] = temp.contains(books.get(i).id);
                }
                new AlertDialog.Builder(this).setTitle("Livros desta estante")
                    .setMultiChoiceItems(titles, on, (d, which, checked) -> {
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
                : "Esta estante continua privada. Você decide quando compartilhar.", 12, MUTED, false));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(existing == null ? "Criar estante" : "Editar estante")
            .setView(dialogScroll(body)).setNegativeButton("Cancelar", null).setPositiveButton("Salvar estante", null).create();
        dialog.show();
        // Validation keeps the dialog open on an empty name; saving writes the shelf and its
        // members together.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> guard(() -> {
            if (name.getText().toString().trim().isEmpty()) { name.setError("Dê um nome à sua estante."); return; }
            shelf.name = name.getText().toString().trim(); shelf.description = description.getText().toString().trim();
            db.saveShelf(shelf, selected); dialog.dismiss(); showMyShelf(shelf.id); say("Estante salva.");
        }));
    }
    /**
     * Lists every shelf except the library, checked where the book already belongs.
     */
    private void chooseBookShelves(String bookId) {
        ArrayList<LibraryDb.Shelf> shelves = new ArrayList<>();
        for (LibraryDb.Shelf shelf : db.shelves()) if (!shelf.library()) shelves.add(shelf);
        if (shelves.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Organize suas leituras")
                .setMessage("Crie uma estante e escolha os livros que quer colocar nela. Um livro pode ficar em mais de uma estante.")
                .setNegativeButton("Depois", null).setPositiveButton("Criar estante", (d, w) -> editShelf(null)).show();
            return;
        }
        String[] names = new String[shelves.size()]; boolean[] on = new boolean[shelves.size()];
        for (int i = 0; i < shelves.size(); i++) { names[i] = shelves.get(i).name + (shelves.get(i).isPublic() ? " · Pública" : " · Privada"); on[i] = db.members(shelves.get(i).id).contains(bookId); }
        new AlertDialog.Builder(this).setTitle("Estantes deste livro").setMultiChoiceItems(names, on, (d, which, checked) -> on[which] = checked)
            .setNegativeButton("Cancelar", null).setPositiveButton("Salvar", (d, w) -> guard(() -> {
                for (int i = 0; i < shelves.size(); i++) {
                    LibraryDb.Shelf shelf = shelves.get(i); HashSet<String> ids = db.members(shelf.id); boolean was = ids.contains(bookId);
                    // Only shelves whose membership of this book changed are saved, so untouched
                    // shelves are not written.
                    if (on[i]) ids.add(bookId); else ids.remove(bookId); if (was != on[i]) db.saveShelf(shelf, ids);
                }
                say("Estantes atualizadas.");
            })).show();
    }
    /**
     * Publishes a shelf and shares its link. Public shelves publish straight away; private ones
     * first confirm what will become visible.
     */
    private void shareShelf(String id) {
        LibraryDb.Shelf shelf = db.shelf(id);
        if (shelf == null || shelfActions.contains(id)) return;
        Runnable publishAndShare = () -> ensureProfile(() -> {
            // The id is added only after the profile exists, so a duplicate request that passed
            // the first check stops here.
            if (!shelfActions.add(id)) return;
            say("Preparando seu link…");
            online.publishShelf(id, new OnlineClient.Callback<JSONObject>() {
                @Override public void success(JSONObject value) {
                    shelfActions.remove(id); lastPublishError = ""; refreshShelfScreen();
                    shareText("Conheça “" + value.optString("name") + "”, minha estante no VLO Livros:\n" + value.optString("url"));
                }
                @Override public void failure(Exception error) {
                    shelfActions.remove(id); lastPublishError = error.getMessage(); refreshShelfScreen();
                    onlineError(error);
                }
            });
        });
        if (shelf.isPublic()) { publishAndShare.run(); return; }
        new AlertDialog.Builder(this).setTitle("Compartilhar “" + shelf.name + "”?")
            .setMessage("Esta estante ficará pública com " + shelf.count + " livros. Quem receber o link poderá vê-la e visitar suas outras estantes públicas. Capas, títulos, situação, ordem, Top 3 e resenhas liberadas aparecerão no seu perfil. Estantes privadas, notas, resumos e páginas continuam só seus.")
            .setNegativeButton("Cancelar", null).setPositiveButton("Tornar pública e compartilhar", (d, w) -> publishAndShare.run()).show();
    }
    /**
     * Confirms, then asks the server to make the shelf private, with the same in-flight guard as
     * sharing.
     */
    private void privatizeShelf(String id) {
        if (shelfActions.contains(id)) return;
        new AlertDialog.Builder(this).setTitle("Tornar esta estante privada?")
            .setMessage("O link deixará de abrir esta estante depois que a alteração for confirmada pela internet. As outras estantes mantêm a privacidade que você escolheu.")
            .setNegativeButton("Cancelar", null).setPositiveButton("Tornar privada", (d, w) -> {
                if (!shelfActions.add(id)) return;
                online.makePrivate(id, new OnlineClient.Callback<Boolean>() {
                    @Override public void success(Boolean value) { shelfActions.remove(id); refreshShelfScreen(); say("Estante privada. O link foi desativado."); }
                    @Override public void failure(Exception error) { shelfActions.remove(id); onlineError(error); }
                });
            }).show();
    }
    /**
     * Hides the keyboard for whichever view has focus; with no focused view nothing happens.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
    /**
     * Requires a sharing profile; without one it creates it and then calls itself again.
     */
    private void showProfileEditor(boolean changePhoto) {
        if (!online.sharingReady()) { ensureProfile(() -> showProfileEditor(changePhoto)); return; }
        profileEditor = new ProfileEditor(null); profileEditor.render(); if (changePhoto) profileEditor.pickPhoto();
    }
    private FrameLayout avatarBadge(JSONObject source, int sizeDp) {
        return avatarBadge(source, sizeDp, null, false);
    }
    /**
     * Stacks an initials circle under a hidden photo. A selected local file wins; otherwise the
     * stored avatar loads from cache or the network. ignoreStoredAvatar leaves only the initials,
     * which is how a removed but unsaved photo is previewed.
     */
    private FrameLayout avatarBadge(JSONObject source, int sizeDp, File selectedPhoto, boolean ignoreStoredAvatar) {
        FrameLayout frame = new FrameLayout(this); frame.setLayoutParams(lp(d(sizeDp), d(sizeDp)));
        GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL);
        shape.setColor(PALE); shape.setStroke(d(2), BORDER); frame.setBackground(shape); frame.setClipToOutline(true);
        // Initials scale with the badge: 104 dp gives 34 sp, 44 dp gives 14 sp.
        TextView initialsView = txt(initials(source.optString("name", "Leitor")), sizeDp / 3, GREEN, true);
        initialsView.setGravity(Gravity.CENTER); frame.addView(initialsView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView photo = new ImageView(this); photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setContentDescription("Foto de perfil de " + source.optString("name", "Leitor"));
        photo.setVisibility(View.GONE); frame.addView(photo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (selectedPhoto != null && selectedPhoto.exists()) {
            Bitmap selected = BitmapFactory.decodeFile(selectedPhoto.getAbsolutePath());
            if (selected != null) { photo.setImageBitmap(selected); photo.setVisibility(View.VISIBLE); }
            return frame;
        }
        String storagePath = ignoreStoredAvatar ? "" : source.optString("avatar");
        if (storagePath.isEmpty()) return frame;
        Bitmap cached = images.get("avatar:" + storagePath);
        if (cached != null) { photo.setImageBitmap(cached); photo.setVisibility(View.VISIBLE); return frame; }
        // Captured now because frame() may run again before the download ends.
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
    /**
     * First letter of the first and last words: "Leitor Anônimo" gives "LA", one word gives one
     * letter, blank text gives "V". Code points keep characters outside the basic plane whole.
     */
    private String initials(String name) {
        String[] words = name.trim().split("\\s+"); if (words.length == 0 || words[0].isEmpty()) return "V";
        String value = new String(Character.toChars(words[0].codePointAt(0)));
        if (words.length > 1) value += new String(Character.toChars(words[words.length - 1].codePointAt(0)));
        return value.toUpperCase(new Locale("pt", "BR"));
    }
    /**
     * Profile header used for both the owner's account and visitors; account makes the avatar a
     * button for changing the photo and labels the first count differently.
     */
    private View profileHero(JSONObject user, int publicShelves, int books, int read, boolean account) {
        LinearLayout hero = col(); pad(hero, 24); card(hero, WHITE, 0, 22);
        LinearLayout row = row(); row.setGravity(Gravity.CENTER); FrameLayout avatar = avatarBadge(user, 104); row.addView(avatar);
        hero.addView(row); if (account) { avatar.setOnClickListener(view -> showProfileEditor(true)); avatar.setFocusable(true); avatar.setContentDescription("Alterar minha foto de perfil"); }
        gap(hero, 20); TextView title = heading(user.optString("name", "Leitor"), 30); title.setTextColor(INK); title.setGravity(Gravity.CENTER); hero.addView(title);
        gap(hero, 10); TextView handle = txt("@" + user.optString("handle"), 13, MUTED, true); handle.setGravity(Gravity.CENTER);
        handle.setTextIsSelectable(true); hero.addView(handle);
        String biography = user.optString("bio"); if (!biography.isEmpty()) { gap(hero, 17); TextView text = txt(biography, 14, INK, false); text.setGravity(Gravity.CENTER); hero.addView(text); }
        gap(hero, 24); View line = new View(this); line.setBackgroundColor(LINE); hero.addView(line, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(1))); gap(hero, 21);
        // At large font scales the three counts stack vertically so the numbers do not wrap.
        boolean accessibleStats = getResources().getConfiguration().fontScale > 1.4f;
        LinearLayout stats = accessibleStats ? col() : row();
        String[] labels = {account ? "Estantes" : "Públicas", "Livros", "Lidos"}; int[] counts = {publicShelves, books, read};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout item = col(); item.setGravity(Gravity.CENTER);
            TextView count = heading(String.valueOf(counts[i]), 28); count.setTextColor(INK); item.addView(count);
            gap(item, 6); item.addView(txt(labels[i], 12, MUTED, false));
            stats.addView(item, accessibleStats ? lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (accessibleStats) gap(stats, 12);
        }
        hero.addView(stats); return hero;
    }
    private void showAccount() { showAccount(true); }
    /**
     * fetchProfile starts one background refresh; its callback rebuilds with false, so refreshing
     * never loops.
     */
    private void showAccount(boolean fetchProfile) {
        if (!flushSummary()) return; screen = "account"; frame(true); LinearLayout page = scrollBody();
        page.addView(caption("SEU PERFIL DE LEITURA")); gap(page, 14);
        if (!online.sharingReady()) {
            page.addView(heading("Um espaço com a sua cara.", 31)); gap(page, 16);
            page.addView(txt("Um perfil, várias estantes. Escolha quais leituras quer mostrar, compartilhe por link e faça amizades por convite.", 14, MUTED, false));
            gap(page, 20); if (!online.needsGoogleLogin()) page.addView(button("Criar meu perfil", true, () -> ensureProfile(() -> showProfileEditor(false))), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(48)));
            gap(page, 12); page.addView(button("Conectar com Google", false, this::connectGoogle), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46))); gap(page, 15);
            page.addView(txt("Suas estantes começam privadas. Você escolhe o que compartilhar.", 12, MUTED, false));
        } else {
            JSONObject user = online.cachedUser();
            ArrayList<LibraryDb.Book> all = db.books(0);
            int finished = 0; for (LibraryDb.Book book : all) if ("finished".equals(book.status)) finished++;
            // The owner's first count is all shelves, while visitors see only public ones.
            page.addView(profileHero(user, db.shelves().size(), all.size(), finished, true)); gap(page, 17);
            Button edit = button("Editar perfil", true, () -> showProfileEditor(false));
            page.addView(edit, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(47))); gap(page, 14);
            LinearLayout main = col(); main.addView(button("Minhas estantes", false, this::showShelves), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); gap(main, 8);
            main.addView(button("Amigos e convites", false, this::showFriends), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); page.addView(main); gap(page, 11);
            page.addView(button("Compartilhar meu perfil", false, () -> {
                if (!hasPublicShelves()) { say("Compartilhe pelo menos uma estante para receber visitas no seu perfil."); showShelves(); return; }
                shareText("Minhas estantes e resenhas no VLO Livros:\n" + online.cachedUser().optString("shelfUrl"));
            }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46))); gap(page, 17);
            page.addView(txt("Aqui você vê toda a sua biblioteca. Quem visita seu perfil vê apenas as estantes públicas e os livros delas.", 12, MUTED, false));
            gap(page, 18); page.addView(heading("Minhas grades e Top 3", 25)); gap(page, 10);
            page.addView(txt("Os três primeiros livros de cada estante são o seu Top 3. Abra uma grade para segurar e arrastar. Só os destaques das estantes públicas aparecem para as visitas.",
                12, MUTED, false)); gap(page, 15);
            for (LibraryDb.Shelf shelf : db.shelves()) {
                LinearLayout row = col(); pad(row, 15); card(row, WHITE, LINE, 10);
                row.addView(pill(shelf.isPublic() ? "Pública · aparece no perfil" : "Privada · só você", shelf.isPublic()));
                gap(row, 10); row.addView(heading(shelf.name, 23)); gap(row, 12);
                // Each shelf shows its first three books as a podium; an empty shelf shows a hint
                // instead.
                ArrayList<LibraryDb.Book> top = db.shelfBooks(shelf.id); row.addView(top.isEmpty()
                    ? txt("Adicione livros para montar seu Top 3.", 12, MUTED, false) : localTopThree(top));
                gap(row, 12); row.addView(button("Organizar grade", false, () -> showMyShelf(shelf.id)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
                page.addView(row); gap(page, 14);
            }
            gap(page, 7); TextView status;
            if (online.canSync()) status = txt("Conectado com Google", 12, GREEN, true);
            else {
                String message;
                if (online.googleEnabled()) { page.addView(button("Conectar com Google", false, this::connectGoogle), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46))); gap(page, 9); message = "Conecte sua conta para levar o perfil e a biblioteca a outro celular."; }
                else message = "Perfil vinculado a este celular. Antes de desinstalar, torne as estantes privadas ou exclua seu perfil online.";
                status = txt(message, 11, MUTED, false);
            }
            page.addView(status); gap(page, 19);
            page.addView(button("Conta e privacidade", false, this::accountOptions), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
        }
        gap(page, 12); page.addView(button("Abrir perfil ou estante por link", false, this::showCommunity), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
        if (fetchProfile && online.sharingReady()) online.refreshProfile(new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject ignored) { if ("account".equals(screen)) showAccount(false); }
            @Override public void failure(Exception error) { lastOnlineError = error.getMessage(); }
        });
    }
    /**
     * Account actions; the connected list adds sync and sign-out. The handler dispatches on the
     * label text, so renaming a label must keep these checks in step.
     */
    private void accountOptions() {
        String[] connected = {"Sincronizar biblioteca agora", "Sair da conta", "Privacidade", "Excluir meu perfil online"};
        String[] disconnected = {"Privacidade", "Excluir meu perfil online"};
        String[] items = online.canSync() ? connected : disconnected;
        new AlertDialog.Builder(this).setTitle("Conta e privacidade").setItems(items, (dialog, which) -> {
            String item = items[which];
            if (item.startsWith("Sincronizar")) syncOnline(true);
            else if (item.equals("Privacidade")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacidade")));
            else if (item.equals("Sair da conta")) new AlertDialog.Builder(this).setTitle("Sair desta conta?")
                .setMessage("Os livros continuam neste celular. Os links públicos permanecem ativos; para fechá-los, torne as estantes privadas antes de sair.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Sair", (d, w) -> online.logout(new OnlineClient.Callback<Boolean>() {
                    // Sign-out rebuilds the account screen whether or not the server call worked.
                    @Override public void success(Boolean value) { images.evictAll(); showAccount(false); } @Override public void failure(Exception error) { images.evictAll(); showAccount(false); }
                })).show();
            else new AlertDialog.Builder(this).setTitle("Excluir seu perfil online?")
                .setMessage("Sua foto, estantes públicas, links, amizades e dados online serão excluídos. Os livros e backups deste celular permanecem. Esta ação não pode ser desfeita.")
                .setNegativeButton("Cancelar", null).setPositiveButton("Excluir perfil", (d, w) -> online.deleteAccount(new OnlineClient.Callback<Boolean>() {
                    @Override public void success(Boolean value) { images.evictAll(); showAccount(false); say("Perfil excluído. Seus livros continuam neste celular."); }
                    @Override public void failure(Exception error) { onlineError(error); }
                })).show();
        }).setNegativeButton("Fechar", null).show();
    }

    /**
     * Fetches a sign-in URL and opens it in the browser; finishOnlineLogin completes the login
     * when the app returns.
     */
    private void connectGoogle() {
        online.startLogin(new OnlineClient.Callback<String>() {
            @Override
            public void success(String authUrl) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
            }

            @Override
            public void failure(Exception error) {
                onlineError(error);
            }
        });
    }

    /**
     * Home card holding the two friend actions.
     */
    private void addFriendsShortcuts(LinearLayout host) {
        LinearLayout shortcut = col();
        pad(shortcut, 18);
        card(shortcut, PALE, LINE, 12);
        shortcut.addView(heading("Amigos e convites", 21));
        gap(shortcut, 8);
        shortcut.addView(txt("Encontre um perfil pelo @usuário ou pelo link.", 12, MUTED, false));
        gap(shortcut, 14);
        LinearLayout actions = col();
        Button add = button("Adicionar amigo", true, () -> showCommunity(true));
        add.setMinHeight(d(48));
        actions.addView(add, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        gap(actions, 8);
        Button friendsButton = button("Ver amigos", false, () -> showFriends());
        friendsButton.setContentDescription("Ver amigos e convites de amizade");
        friendsButton.setMinHeight(d(48));
        actions.addView(friendsButton, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        shortcut.addView(actions);
        host.addView(shortcut);
    }

    /** Friends screen: received invitations, friends and sent invitations. */
    private void showFriends() {
        // The way back is recorded only when entering from outside friends and community, so
        // moving between those two keeps the original origin.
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
            page.addView(txt("As amizades começam com um convite e dependem de aceite. Elas não dão acesso às estantes privadas.", 13, MUTED, false));
            gap(page, 17);
            page.addView(button("Adicionar amigo", true, () -> showCommunity(true)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(45)));
            gap(page, 20);
            final LinearLayout results = col();
            page.addView(results);
            results.addView(txt("Buscando seus amigos…", 13, MUTED, false));
            // A newer friends request makes this one's callbacks do nothing.
            final int generation = ++friendsGeneration;
            online.friends(new OnlineClient.Callback<JSONObject>() {
                @Override
                public void success(JSONObject response) {
                    if (!"friends".equals(screen) || generation != friendsGeneration) return;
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
                    results.addView(txt(error.getMessage(), 13, MUTED, false));
                    results.addView(button("Tentar novamente", false, () -> showFriends()));
                }
            });
        });
    }

    /**
     * One titled section of the friends screen. The kind decides the empty text and buttons:
     * accept and decline for incoming, cancel for outgoing, suggest and remove for friends.
     */
    private void friendList(LinearLayout host, JSONArray list, String label, String kind) {
        host.addView(txt(label, 16, INK, true));
        gap(host, 11);
        if (list == null || list.length() == 0) {
            String empty = "incoming".equals(kind) ? "Nenhum convite aguardando aceite."
                    : "outgoing".equals(kind) ? "Nenhum convite pendente."
                    : "Abra o perfil de alguém para enviar um convite de amizade.";
            host.addView(txt(empty, 12, MUTED, false));
            gap(host, 23);
            return;
        }
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item == null) continue;
            String handle = item.optString("handle");
            LinearLayout row = col();
            pad(row, 18);
            card(row, WHITE, LINE, 9);
            row.addView(avatarBadge(item, 52));
            gap(row, 12);
            row.addView(heading(item.optString("name", "Leitor"), 23));
            gap(row, 8);
            row.addView(txt("@" + handle, 12, MUTED, false));
            gap(row, 13);
            row.addView(button("Ver estantes públicas", false, () -> showPublicShelf(handle)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            gap(row, 8);
            if (!"incoming".equals(kind) && !"outgoing".equals(kind)) {
                row.addView(button("Sugerir um livro lido", false,
                        () -> chooseRecommendationBook(handle, item.optString("name"))), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                gap(row, 8);
            }
            if ("incoming".equals(kind)) {
                row.addView(button("Aceitar amizade", true, () -> friendAction(handle, "accept", true)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
                gap(row, 8);
                row.addView(button("Recusar convite", false, () -> friendAction(handle, "decline", true)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            } else {
                row.addView(button("outgoing".equals(kind) ? "Cancelar convite" : "Remover amizade", false,
                        () -> new AlertDialog.Builder(this)
                                .setTitle("outgoing".equals(kind) ? "Cancelar convite?" : "Remover amizade?")
                                .setNegativeButton("Voltar", null)
                                .setPositiveButton("Remover", (d, w) -> friendAction(handle, "remove", true)).show()), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            }
            host.addView(row);
            gap(host, 13);
        }
        gap(host, 13);
    }

    /**
     * Loads friends, then lets the user pick one for a finished book; with no friends it opens the
     * friends screen.
     */
    private void chooseRecommendationFriend(String bookId) {
        ensureProfile(() -> online.friends(new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject response) {
                JSONArray friends = response.optJSONArray("friends");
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

    /**
     * Lists only finished books, since only those can be suggested.
     */
    private void chooseRecommendationBook(String handle, String name) {
        ArrayList<LibraryDb.Book> finished = new ArrayList<>();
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

    /**
     * Rechecks that the book still exists and is finished. While sending, both buttons and
     * cancelling are disabled; a failure restores them.
     */
    private void confirmRecommendation(String bookId, String handle, String name) {
        LibraryDb.Book book = db.book(bookId);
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
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            dialog.setCancelable(false);
            online.recommend(bookId, handle, new OnlineClient.Callback<JSONObject>() {
                @Override public void success(JSONObject response) {
                    dialog.dismiss();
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

    /**
     * Shows one tab of suggestions and loads its first page.
     */
    private void showRecommendations(String tab) {
        // A pending summary that cannot be saved keeps the current screen open.
        if (!flushSummary()) return;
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
        page.addView(txt("Seus amigos podem indicar livros que já concluíram. Você decide quais guardar nesta lista.", 13, MUTED, false));
        gap(page, 18);
        final ButtonWrap tabs = new ButtonWrap();
        String[] tabIds = {"pending", "accepted", "sent"};
        String[] tabLabels = {"Para responder", "Aceitas", "Enviadas"};
        for (int index = 0; index < tabIds.length; index++) {
            final String id = tabIds[index];
            tabs.addView(compactButton(tabLabels[index], id.equals(tab), () -> showRecommendations(id)),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        page.addView(tabs, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        gap(page, 20);
        final LinearLayout list = col();
        page.addView(list);
        final TextView loading = txt("Buscando sugestões…", 13, MUTED, false);
        list.addView(loading);
        // frame() has just bumped avatarGeneration, so it serves as this screen's token: any later
        // rebuild makes older pages drop.
        final int generation = avatarGeneration;
        loadRecommendations(list, loading, tab, "", generation);
    }

    /**
     * Loads one page and appends it. Results are dropped when the screen, the rebuild counter or
     * the tab changed. Only the first page, with an empty cursor, shows the empty message.
     */
    private void loadRecommendations(LinearLayout list, TextView status, String tab, String cursor, int generation) {
        online.recommendations(tab, cursor, new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject response) {
                if (!"recommendations".equals(screen) || generation != avatarGeneration || !tab.equals(recommendationTab)) return;
                status.setVisibility(View.GONE);
                JSONArray items = response.optJSONArray("items");
                if ("pending".equals(tab)) {
                    AppNotifications.recommendations(MainActivity.this, online.cachedUser().optString("id"), response, false);
                }
                if (items == null || items.length() == 0) {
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
                // A JSON null cursor reads back as the text "null", so both that and an empty
                // string end paging.
                if (next.isEmpty() || "null".equals(next)) return;
                final Button more = button("Carregar mais sugestões", false, () -> {});
                more.setOnClickListener(v -> {
                    // The button removes itself, so the next page appears where it stood.
                    list.removeView(more);
                    loadRecommendations(list, status, tab, next, generation);
                });
                list.addView(more, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            @Override public void failure(Exception error) {
                if (!"recommendations".equals(screen) || generation != avatarGeneration) return;
                status.setText("Não foi possível carregar. Confira a conexão.");
                status.setVisibility(View.VISIBLE);
                list.addView(button("Tentar novamente", false, () -> showRecommendations(tab)), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        });
    }

    /**
     * One suggestion card. A placeholder book gives the default cover until the real one loads;
     * the buttons depend on the tab.
     */
    private View recommendationCard(JSONObject item, String tab, int generation) {
        JSONObject book = item.optJSONObject("book");
        JSONObject sender = item.optJSONObject("sender");
        JSONObject recipient = item.optJSONObject("recipient");
        if (book == null) book = new JSONObject();
        final String id = item.optString("id"), title = book.optString("title");
        LinearLayout card = col();
        pad(card, 18);
        card(card, WHITE, LINE, 14);
        LinearLayout head = row(); head.setGravity(Gravity.TOP);
        LibraryDb.Book placeholder = new LibraryDb.Book(); placeholder.id = id; placeholder.title = title;
        final ImageView cover = coverView(placeholder, 64, 96);
        head.addView(cover);
        final String coverPath = book.optString("cover");
        if (!coverPath.isEmpty()) {
            online.recommendationCover(coverPath, new OnlineClient.Callback<Bitmap>() {
                @Override public void success(Bitmap bitmap) {
                    if (isDestroyed() || generation != avatarGeneration || !cover.isAttachedToWindow()) { bitmap.recycle(); return; }
                    cover.setImageBitmap(bitmap);
                }
                @Override public void failure(Exception ignored) { }
            });
        }
        LinearLayout details = col(); LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        dp.leftMargin = d(14); head.addView(details, dp);
        details.addView(heading(title, 22)); gap(details, 6);
        details.addView(txt(book.optString("author"), 13, MUTED, false)); gap(details, 8);
        details.addView(txt(("sent".equals(tab) ? "Para " + (recipient == null ? "seu amigo" : recipient.optString("name"))
                : "Sugestão de " + (sender == null ? "um amigo" : sender.optString("name"))), 12, GREEN, true));
        card.addView(head); gap(card, 15);
        if ("pending".equals(tab)) {
            card.addView(button("Aceitar sugestão", true, () -> answerRecommendation(id, "accept", tab)), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); gap(card, 8);
            card.addView(button("Recusar sugestão", false, () -> answerRecommendation(id, "decline", tab)), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if ("accepted".equals(tab)) {
            card.addView(button("Remover da lista", false, () -> new AlertDialog.Builder(this)
                    .setTitle("Remover esta sugestão?").setMessage(title).setNegativeButton("Cancelar", null)
                    .setPositiveButton("Remover", (d, w) -> answerRecommendation(id, "remove", tab)).show()), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            String status = item.optString("status");
            card.addView(pill("accepted".equals(status) ? "Aceita" : "declined".equals(status) ? "Recusada" : "pending".equals(status) ? "Aguardando resposta" : "Encerrada", "accepted".equals(status)));
        }
        return card;
    }

    /**
     * After accepting, the list switches to the accepted tab so the user sees where the suggestion
     * went.
     */
    private void answerRecommendation(String id, String action, String tab) {
        online.recommendationAction(id, action, new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject response) {
                say("accept".equals(action) ? "Guardada em Sugestões de leitura → Aceitas." : "decline".equals(action) ? "Sugestão recusada." : "Sugestão removida.");
                if ("recommendations".equals(screen)) showRecommendations("accept".equals(action) ? "accepted" : tab);
            }
            @Override public void failure(Exception error) { onlineError(error); }
        });
    }

    /**
     * Sends a friendship action; refresh rebuilds the friends screen only while it is open.
     */
    private void friendAction(String handle, String action, boolean refresh) {
        ensureProfile(() -> online.friendAction(handle, action, new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject response) {
                say(response.optString("message", "Atualizado."));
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
        // Custom scheme form: host estante, then the handle and an optional shelf id.
        if ("vlolivros".equals(data.getScheme())
                && "estante".equals(data.getHost())
                && (parts.size() == 1 || parts.size() == 2)) {
            handle = parts.get(0);
            if (parts.size() == 2) id = parts.get(1);
        } else if ("https".equals(data.getScheme())
                && Uri.parse("https://shelf.example").getHost().equals(data.getHost())
                && (parts.size() == 2 || parts.size() == 3)
                && "estante".equals(parts.get(0))) {
            // Web form: first path segment estante, then the handle and an optional shelf id.
            handle = parts.get(1);
            if (parts.size() == 3) id = parts.get(2);
        }
        // Handles are 3 to 40 lowercase letters, digits, _ or -, starting with a letter or digit;
        // shelf ids are up to 100 letters, digits, _ or -. Anything else is ignored and reported
        // as not handled.
        if (handle == null || !handle.matches("[a-z0-9][a-z0-9_-]{2,39}")
                || !(id.isEmpty() || id.matches("[A-Za-z0-9_-]{1,100}"))) return false;
        // Consume the link once it has been handled.
        intent.setData(null);
        showPublicShelf(handle, id);
        return true;
    }

    private void showCommunity() {
        showCommunity(false);
    }
    /**
     * 40 << 20 is 40 × 1,048,576 = 41,943,040 bytes; readBytes shows it as 40 MB.
     */
    private static final int LIMIT_BACKUP = 40 << 20;

    /** Lets the user open a profile by its @handle or by a shared link. */
    private void showCommunity(boolean forFriend) {
        if (!flushSummary()) return;
        // Entering from another screen records the way back and starts with an empty field;
        // re-rendering the same screen keeps the draft.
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
            : "Cole o link que alguém compartilhou ou informe o @ do perfil. Você escolhe quem visitar e quem adicionar como amigo.", 13, MUTED, false));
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
            // A leading @ is dropped and the text lowercased, so "@Leitor_1" becomes "leitor_1";
            // text that is not a handle is tried as a share link.
            String handle = value.replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            if (handle.matches("[a-z0-9][a-z0-9_-]{2,39}")) { hideKeyboard(); showPublicShelf(handle); }
            else if (openSharedShelf(new Intent(Intent.ACTION_VIEW, Uri.parse(value)))) hideKeyboard();
            else input.setError("Use um link do VLO Livros ou o @ do perfil.");
        };
        body.addView(button(forFriend ? "Encontrar perfil" : "Abrir", true, openProfile),
            lp(LinearLayout.LayoutParams.MATCH_PARENT, d(48)));
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) { openProfile.run(); return true; }
            return false;
        });
    }

    private void showPublicShelf(String handle) {
        showPublicShelf(handle, "");
    }

    /** Opens a profile or one of its public shelves with the same paginated presentation. */
    private void showPublicShelf(String handle, String shelfId) {
        // Builds the page skeleton at once and fills it as pages arrive.
        if (!flushSummary()) return;
        screen = "public-shelf";
        currentPublicHandle = handle;
        currentPublicId = shelfId;
        frame(true);
        LinearLayout body = scrollBody();
        body.addView(caption(shelfId.isEmpty() ? "PERFIL DE LEITURA" : "ESTANTE PÚBLICA"));
        gap(body, 13);
        LinearLayout profile = col(); profile.addView(txt("Abrindo este perfil…", 13, MUTED, false)); body.addView(profile);
        gap(body, 17);
        if (!shelfId.isEmpty()) {
            body.addView(button("Ver perfil e outras estantes públicas", false, () -> showPublicShelf(handle)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            gap(body, 10);
        }
        // The invite button is hidden on the user's own profile.
        if (!handle.equals(online.cachedUser().optString("handle"))) {
            body.addView(button("Enviar convite de amizade", false, () -> friendAction(handle, "request", false)), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            gap(body, 10);
        }
        body.addView(button("Amigos e convites", false, () -> showFriends()), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
        gap(body, 22);
        LinearLayout books = col(); body.addView(books);
        TextView status = txt("Buscando leituras…", 13, MUTED, false); body.addView(status);
        gap(body, 15);
        Button more = button("Ver mais livros", false, () -> {});
        more.setVisibility(View.GONE);
        body.addView(more, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(46)));
        // A new token invalidates pages and covers requested for any earlier public page.
        int generation = ++publicShelfGeneration;
        loadPublicShelf(handle, shelfId, "", profile, books, status, more, generation);
    }

    /**
     * The first page (empty cursor) replaces the profile area and adds shelf cards; later pages
     * only append books. The more button is rebound each time, with the next cursor or, for a
     * retry, the same one.
     */
    private void loadPublicShelf(String handle, String shelfId, String cursor, LinearLayout profile,
                                 LinearLayout books, TextView status, Button more, int generation) {
        status.setText("Buscando leituras…"); more.setEnabled(false);
        online.shelf(handle, shelfId, cursor, new OnlineClient.Callback<JSONObject>() {
            @Override public void success(JSONObject result) {
                if (!"public-shelf".equals(screen) || generation != publicShelfGeneration) return;
                JSONObject reader = result.optJSONObject("reader");
                if (reader == null) { status.setText("Este perfil não está disponível."); return; }
                if (cursor.isEmpty()) {
                    JSONObject stats = reader.optJSONObject("stats");
                    profile.removeAllViews();
                    profile.addView(profileHero(reader, stats == null ? 0 : stats.optInt("shelves"),
                        stats == null ? result.optInt("totalBooks") : stats.optInt("books"),
                        stats == null ? 0 : stats.optInt("finished"), false));
                    gap(profile, 13);
                    profile.addView(txt("Estantes e leituras públicas deste perfil.", 11, MUTED, false));
                    JSONObject openShelf = result.optJSONObject("shelf");
                    if (openShelf != null) {
                        gap(profile, 22); profile.addView(heading(openShelf.optString("name"), 27));
                        gap(profile, 8);
                        profile.addView(txt(result.optInt("totalBooks") + " livros"
                            + (openShelf.optString("description").isEmpty() ? "" : "\n\n" + openShelf.optString("description")), 13, MUTED, false));
                    }
                    JSONArray shelves = result.optJSONArray("shelves");
                    if (shelves != null) for (int i = 0; i < shelves.length(); i++) {
                        JSONObject shelf = shelves.optJSONObject(i); if (shelf == null) continue;
                        LinearLayout card = col(); pad(card, 20); card(card, WHITE, LINE, 10);
                        card.addView(heading(shelf.optString("name"), 25)); gap(card, 8);
                        card.addView(txt(shelf.optInt("books") + " livros"
                            + (shelf.optString("description").isEmpty() ? "" : "\n\n" + shelf.optString("description")),
                            13, MUTED, false));
                        JSONArray top = shelf.optJSONArray("topBooks");
                        if (top != null && top.length() > 0) {
                            gap(card, 14); card.addView(txt("TOP 3 DESTA ESTANTE", 10, GREEN, true));
                            gap(card, 10); card.addView(publicTopThree(top, generation, () -> showPublicShelf(handle, shelf.optString("id"))));
                        }
                        gap(card, 15); Button open = button("Abrir esta estante", false, () -> showPublicShelf(handle, shelf.optString("id")));
                        card.addView(open, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44))); books.addView(card); gap(books, 14);
                    }
                }
                JSONArray page = result.optJSONArray("books");
                if (page != null) for (int i = 0; i < page.length(); i++) {
                    JSONObject node = page.optJSONObject(i); if (node == null) continue;
                    books.addView(publicBookCard(node, generation)); gap(books, 14);
                }
                status.setText(books.getChildCount() == 0 ? "Nenhuma leitura pública por aqui." : "");
                // nextCursor may be JSON null; isNull catches that before optString would turn it
                // into text.
                String next = result.isNull("nextCursor") ? "" : result.optString("nextCursor", "");
                more.setEnabled(true); more.setText("Ver mais livros"); more.setVisibility(next.isEmpty() ? View.GONE : View.VISIBLE);
                more.setOnClickListener(v -> loadPublicShelf(handle, shelfId, next, profile, books, status, more, generation));
            }
            @Override public void failure(Exception error) {
                if (!"public-shelf".equals(screen) || generation != publicShelfGeneration) return;
                status.setText(error.getMessage()); more.setText("Tentar novamente"); more.setEnabled(true); more.setVisibility(View.VISIBLE);
                more.setOnClickListener(v -> loadPublicShelf(handle, shelfId, cursor, profile, books, status, more, generation));
            }
        });
    }

    /**
     * A visitor's view of one book: rank badge for the top three, rating, review excerpt and a
     * dialog with the full review.
     */
    private View publicBookCard(JSONObject node, int generation) {
        LinearLayout card = col(); pad(card, 18); card(card, WHITE, LINE, 10);
        int rank = node.optInt("rank", 0);
        if (rank >= 1 && rank <= 3) { card.addView(rankBadge(rank)); gap(card, 13); }
        LinearLayout row = row(); row.setGravity(Gravity.TOP);
        LibraryDb.Book placeholder = new LibraryDb.Book(); placeholder.id = node.optString("id");
        placeholder.title = node.optString("title");
        ImageView cover = coverView(placeholder, 63, 94); row.addView(cover);
        LinearLayout meta = col(); LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); metaParams.leftMargin = d(15); row.addView(meta, metaParams);
        meta.addView(heading(node.optString("title"), 23)); gap(meta, 7); meta.addView(txt(node.optString("author", "Autor não informado"), 12, MUTED, false));
        gap(meta, 10); double rating = node.optDouble("rating", 0);
        // The rating shows one decimal in pt-BR; zero or missing shows that there is no public
        // rating.
        meta.addView(txt(rating > 0 ? "★ " + String.format(new Locale("pt", "BR"), "%.1f", rating) + " de 5" : "Sem avaliação pública",
            12, rating > 0 ? GOLD : MUTED, rating > 0));
        card.addView(row); gap(card, 15);
        String review = node.optString("review", "");
        if (review.isEmpty()) {
            card.addView(txt("Esta leitura ainda não tem uma resenha pública.", 12, MUTED, false));
        } else {
            TextView excerpt = txt(review, 16, INK, false); excerpt.setTypeface(serifItalic); excerpt.setMaxLines(6);
            excerpt.setLineSpacing(d(4), 1f); card.addView(excerpt); gap(card, 14);
            card.addView(button("Ler resenha completa", false, () -> {
                LinearLayout content = col(); content.addView(heading(node.optString("title"), 25)); gap(content, 15);
                TextView full = txt(review, 17, INK, false); full.setTypeface(serifItalic); full.setTextIsSelectable(true);
                full.setLineSpacing(d(5), 1f); content.addView(full);
                new AlertDialog.Builder(this).setTitle("Resenha").setView(dialogScroll(content)).setPositiveButton("Fechar", null).show();
            }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(42)));
        }
        String imageKey = node.optString("cover", "");
        if (!imageKey.isEmpty()) {
            Bitmap cached = images.get("public:" + imageKey);
            if (cached != null) cover.setImageBitmap(cached);
            else online.publicCover(imageKey, new OnlineClient.Callback<Bitmap>() {
                @Override public void success(Bitmap result) {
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
        // Edits the rating, the review and whether they appear on public shelves.
        LibraryDb.Book book = db.book(id); if (book == null) return;
        LinearLayout content = col();
        content.addView(heading(book.title, 23)); gap(content, 12);
        content.addView(txt("O que essa leitura deixou em você?", 13, MUTED, false));
        gap(content, 16);
        RatingBar stars = new RatingBar(this); stars.setProgressTintList(ColorStateList.valueOf(GOLD));
        // Half-star steps match the half-star rounding restore applies.
        stars.setNumStars(5); stars.setStepSize(0.5f); stars.setRating((float) book.rating);
        content.addView(stars, lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); gap(content, 14);
        EditText review = input("Escreva sua resenha…", false); review.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        review.setMinLines(5); review.setGravity(Gravity.TOP); review.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10000)});
        review.setText(book.review); labelInput(content, "Sua resenha", review);
        CheckBox publish = new CheckBox(this);
        publish.setText("Mostrar a avaliação e a resenha nas estantes públicas que contêm este livro");
        publish.setTextColor(INK); publish.setTextSize(12); publish.setChecked(book.reviewPublic);
        content.addView(publish); gap(content, 12);
        content.addView(txt("Seu resumo e suas notas são pessoais e não aparecem para visitantes.", 11, MUTED, false));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Minha avaliação").setView(dialogScroll(content))
                .setNegativeButton("Cancelar", null)
                .setNeutralButton("Compartilhar texto", null)
                .setPositiveButton("Salvar", null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> guard(() -> {
            // Re-reads the book so fields changed since the dialog opened are not overwritten with
            // old values.
            LibraryDb.Book fresh = db.book(id); fresh.rating = stars.getRating();
            fresh.review = review.getText().toString().trim(); fresh.reviewPublic = publish.isChecked();
            db.save(fresh); dialog.dismiss(); showBook(id, bookTab); say("Avaliação e resenha salvas.");
        }));
        // Shares what is typed now, even if it has not been saved.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> shareText(book.title
            + (book.author.isEmpty() ? "" : " — " + book.author) + "\n"
            + (stars.getRating() > 0 ? stars.getRating() + " de 5 estrelas\n" : "") + "\n"
            + review.getText().toString().trim() + "\n\nVLO Livros"));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The updater sees every result first; scan results go to the editor, and every other
        // request needs an OK result with a URI.
        if (updater != null && updater.result(request, result)) return;
        // A cancelled camera capture deletes its pending photo file.
        if (request == SCAN_CAMERA) {
            if (result == RESULT_OK && bookEditor != null && bookEditor.cameraPhoto != null)
                bookEditor.readScan(Uri.fromFile(bookEditor.cameraPhoto));
            else if (bookEditor != null && bookEditor.cameraPhoto != null) {
                bookEditor.cameraPhoto.delete(); bookEditor.cameraPhoto = null;
            }
            return;
        }
        // Scan results are ignored if the editor was closed meanwhile.
        if (request == SCAN_GALLERY) {
            if (result == RESULT_OK && data != null && data.getData() != null && bookEditor != null)
                bookEditor.readScan(data.getData());
            return;
        }
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Every branch runs inside guard; exceptions are rewrapped so the dialog always has a
        // message.
        guard(() -> {
            try {
                if (request == PICK_AVATAR) {
                    if (profileEditor == null)
                        throw new IllegalStateException("Abra Editar perfil novamente para escolher a foto.");
                    profileEditor.accept(saveAvatar(uri));
                } else if (request == PICK_COVER) {
                    // A real book id applies the cover at once; the editor marker keeps it as the
                    // form's unsaved choice.
                    if (!EDITOR_PICK_TARGET.equals(pickBookId)) applyCover(pickBookId, saveCover(uri));
                    else {
                        if (bookEditor == null) throw new IllegalStateException("Abra o cadastro novamente para escolher a capa.");
                        bookEditor.accept(saveCover(uri));
                        say("Capa escolhida. Salve o livro para confirmar.");
                    }
                } else if (request == EXPORT_BACKUP) {
                    JSONObject backup = backup();
                    // Mode "wt" truncates, so a shorter backup leaves no old bytes at the end of
                    // an existing file.
                    try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IllegalStateException("Não foi possível abrir o arquivo.");
                        output.write(backup.toString(2).getBytes(StandardCharsets.UTF_8));
                    }
                    say("Cópia de segurança salva.");
                } else if (request == IMPORT_BACKUP) {
                    // Reads at most LIMIT_BACKUP bytes, validates, then asks before replacing,
                    // showing both book counts.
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

    /**
     * If any shelf is public, the public shelves are hidden online before the local data is
     * replaced; if that fails nothing is restored and the error is shown.
     */
    private void restoreWithPrivacy(JSONObject backup) throws Exception {
        Runnable replace = () -> guard(() -> { try { restore(backup); filter = "all"; query = "";
            showHome(); say("Livros e estantes restaurados como privados."); } catch (Exception e) { fail(e); } });
        if (!hasPublicShelves()) { replace.run(); return; }
        online.hideAll(new OnlineClient.Callback<Boolean>() {
            @Override public void success(Boolean ignored) { replace.run(); }
            @Override public void failure(Exception e) { onlineError(e); }
        });
    }

    /**
     * Collects the stream, failing as soon as the next chunk would pass the limit. The stream is
     * closed in every case, including a null check failure before reading.
     */
    private byte[] readBytes(InputStream input, int limit) throws Exception {
        if (input == null) throw new IllegalStateException("Não foi possível abrir o arquivo.");
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > limit) throw new IllegalArgumentException(
                    "O arquivo ultrapassa o limite de " + (limit / (1024 * 1024)) + " MB.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally { input.close(); }
    }

    /**
     * Decodes a picked image, applies its EXIF orientation, scales it to fit 720 × 1000 and saves
     * a JPEG in coverDir. The URI is opened three times because each read consumes its stream.
     */
    private File saveCover(Uri uri) throws Exception {
        BitmapFactory.Options bounds=new BitmapFactory.Options();
        bounds.inJustDecodeBounds=true;
        InputStream input=getContentResolver().openInputStream(uri);
        try{BitmapFactory.decodeStream(input,null,bounds);}finally{if(input!=null) input.close();}
        // Zero bounds mean the data was not a decodable image.
        if(bounds.outWidth<=0||bounds.outHeight<=0)throw new IllegalArgumentException("Escolha uma foto JPG, PNG ou WebP válida.");
        BitmapFactory.Options options=new BitmapFactory.Options();
        // A 4000 × 3000 photo: 4000 > 1400 gives 2, 2000 > 1400 gives 4, and 1000 × 750 fits, so a
        // quarter-size image is decoded.
        options.inSampleSize=1;
        // Halve the decode size until the image fits within 1400x1800.
        while((bounds.outWidth/options.inSampleSize)>1400||(bounds.outHeight/options.inSampleSize)>1800)options.inSampleSize*=2;
        input=getContentResolver().openInputStream(uri);
        Bitmap decoded;
        try{decoded=BitmapFactory.decodeStream(input,null,options);}finally{if(input!=null) input.close();}
        if(decoded==null) throw new IllegalArgumentException("Não foi possível abrir esta foto.");
        int rotation=1;
        InputStream exifInput=null;
        // Any failure reading the orientation keeps 1, the normal orientation.
        try{exifInput=getContentResolver().openInputStream(uri);rotation=new ExifInterface(exifInput).getAttributeInt(ExifInterface.TAG_ORIENTATION,1);}catch(Exception ignored){}
        finally{if(exifInput!=null)try{exifInput.close();}catch(Exception ignored){}}
        // Apply the EXIF orientation to the pixels.
        Matrix matrix=new Matrix();
        switch(rotation){
            case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;
            case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;
            case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(270);break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setScale(1,-1);break;
            case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;
            case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(-90);matrix.postScale(-1,1);break;
        }
        if(!matrix.isIdentity()){
            Bitmap rotated=Bitmap.createBitmap(decoded,0,0,decoded.getWidth(),decoded.getHeight(),matrix,true);
            if(rotated!=decoded)decoded.recycle();
            decoded=rotated;
        }
        // A 1000 × 750 image: min(0.72, 1.33) is 0.72, giving 720 × 540. Smaller images are never
        // enlarged.
        float scale=Math.min(1f,Math.min(720f/decoded.getWidth(),1000f/decoded.getHeight()));
        if(scale<1){
            Bitmap scaled=Bitmap.createScaledBitmap(decoded,Math.max(1,Math.round(decoded.getWidth()*scale)),Math.max(1,Math.round(decoded.getHeight()*scale)),true);
            if(scaled!=decoded)decoded.recycle();
            decoded=scaled;
        }
        File cover=new File(coverDir,"cover-"+UUID.randomUUID()+".jpg");
        // The bitmap is recycled in every case, and a failed write deletes the file.
        try(FileOutputStream output=new FileOutputStream(cover)){if(!decoded.compress(Bitmap.CompressFormat.JPEG,85,output))throw new IllegalStateException("Não foi possível salvar a capa.");}
        catch(Exception error){cover.delete();throw error;}
        finally{decoded.recycle();}
        return cover;
    }

    /**
     * Reuses saveCover for decoding and orientation, then crops a centered square and writes a
     * draft into the cache directory. The intermediate cover file is deleted whatever happens.
     */
    private File saveAvatar(Uri uri)throws Exception{
        File source=saveCover(uri);
        // The cache directory and "avatar-draft-" prefix are what ProfileEditor.validDraft checks.
        File draft=new File(getCacheDir(),"avatar-draft-"+UUID.randomUUID()+".jpg");
        Bitmap bitmap=null,square=null;
        try{
            bitmap=BitmapFactory.decodeFile(source.getAbsolutePath());
            if(bitmap==null)throw new IllegalArgumentException("Não foi possível abrir esta foto.");
            // Center-crop to a square, then shrink to at most 384x384.
            int size=Math.min(bitmap.getWidth(),bitmap.getHeight());
            // A 720 × 540 image gives side 540 and left offset 90, then is scaled down to 384 ×
            // 384.
            square=Bitmap.createBitmap(bitmap,(bitmap.getWidth()-size)/2,(bitmap.getHeight()-size)/2,size,size);
            if(square!=bitmap)bitmap.recycle();
            bitmap=size>384?Bitmap.createScaledBitmap(square,384,384,true):square;
            if(bitmap!=square)square.recycle();
            try(FileOutputStream out=new FileOutputStream(draft)){
                if(!bitmap.compress(Bitmap.CompressFormat.JPEG,88,out))throw new IllegalStateException("Não foi possível salvar esta foto.");
            }
            return draft;
        }catch(Exception e){draft.delete();throw e;}
        finally{source.delete();if(bitmap!=null)bitmap.recycle();if(square!=null&&square!=bitmap)square.recycle();}
    }

    /**
     * Backup timestamps are ISO-8601 text; time() falls back to the current time when a value is
     * missing or malformed.
     */
    private String iso(long time){return Instant.ofEpochMilli(time).toString();}
    private long time(JSONObject json,String key){
        try{return Instant.parse(json.optString(key)).toEpochMilli();}catch(Exception error){return System.currentTimeMillis();}
    }

    /**
     * Builds the version-1 backup: each book with its notes and its cover inlined as image data,
     * plus the shelves as the database exports them.
     */
    private JSONObject backup() throws Exception {
        JSONObject root=new JSONObject();
        root.put("app","VLO Livros");
        root.put("version",1);
        root.put("exportedAt",iso(System.currentTimeMillis()));
        JSONArray library=new JSONArray();
        for(LibraryDb.Book book:db.books(0)){
            JSONObject item=new JSONObject();
            item.put("id",book.id);item.put("title",book.title);item.put("author",book.author);item.put("category",book.category);item.put("status",book.status);item.put("page",book.page);item.put("total",book.total);item.put("summary",book.summary);item.put("color",book.color);item.put("order",book.order);item.put("createdAt",iso(book.created));item.put("updatedAt",iso(book.updated));item.put("identificationNote",book.identification);
            item.put("rating",book.rating);item.put("review",book.review);item.put("reviewPublic",book.reviewPublic);
            item.put("cover",book.cover.isEmpty()?"":OnlineClient.coverData(new File(coverDir,book.cover)));
            JSONArray notes=new JSONArray();
            for(LibraryDb.Note note:db.notes(book.id)){
                JSONObject saved=new JSONObject();
                saved.put("id",note.id);saved.put("page",note.page==null?JSONObject.NULL:note.page);saved.put("label",note.label);saved.put("text",note.text);saved.put("createdAt",iso(note.created));saved.put("updatedAt",iso(note.updated));notes.put(saved);
            }
            item.put("notes",notes);library.put(item);
        }
        root.put("books",library);
        root.put("shelves",db.shelvesBackup());
        return root;
    }

    /**
     * Rejects a backup before anything changes: known app name, version 1, at most 3000 books,
     * unique ids, valid titles and notes, well-formed cover data, and shelves that only reference
     * books in the backup.
     */
    private void validateBackup(JSONObject root)throws Exception{
        String app=root.optString("app");
        if(!app.equals("VLO Livros")&&!app.equals("Entrelinhas"))throw new IllegalArgumentException("Escolha um backup do VLO Livros.");
        if(root.optInt("version")!=1)throw new IllegalArgumentException("Esta versão de backup não é compatível.");
        JSONArray books=root.getJSONArray("books");
        if(books.length()>3000)throw new IllegalArgumentException("O limite é de 3.000 livros por backup.");
        HashSet<String> bookIds=new HashSet<>(),noteIds=new HashSet<>();
        for(int index=0;index<books.length();index++){
            JSONObject book=books.getJSONObject(index);
            String id=book.optString("id");
            if(id.isEmpty()||id.length()>100||!bookIds.add(id))throw new IllegalArgumentException("O backup contém um identificador de livro inválido.");
            if(book.optString("title").trim().isEmpty()||book.optString("title").length()>220)throw new IllegalArgumentException("Há um título inválido no backup.");
            JSONArray notes=book.optJSONArray("notes");
            if(notes!=null){
                if(notes.length()>5000)throw new IllegalArgumentException("Há notas demais em um livro.");
                for(int noteIndex=0;noteIndex<notes.length();noteIndex++){
                    JSONObject note=notes.getJSONObject(noteIndex);
                    if(note.optString("text").trim().isEmpty()||note.optString("text").length()>50000)throw new IllegalArgumentException("Há uma nota inválida no backup.");
                    String noteId=note.optString("id");
                    if(noteId.isEmpty()||!noteIds.add(noteId))throw new IllegalArgumentException("Há notas com identificadores repetidos.");
                }
            }
            String cover=book.optString("cover");
            // Covers must be base64 data URLs of jpeg, png or webp, at most 1,200,000 characters
            // long.
            if(!cover.isEmpty()&&(!cover.matches("data:image/(jpeg|png|webp);base64,[A-Za-z0-9+/=]+")||cover.length()>1_200_000))throw new IllegalArgumentException("Uma imagem do backup é inválida.");
        }
        JSONArray shelves=root.optJSONArray("shelves");
        if(shelves==null)return;
        int standard=0,libraries=0;
        for(int index=0;index<shelves.length();index++){
            JSONObject shelf=shelves.getJSONObject(index);
            if(shelf.optBoolean("library"))libraries++;else standard++;
            // At most one library shelf and 50 others, each with a name and a bounded description.
            if(libraries>1||standard>50||shelf.optString("name").trim().isEmpty()||shelf.optString("name").length()>80||shelf.optString("description").length()>300)throw new IllegalArgumentException("Há uma estante inválida no backup.");
            JSONArray list=shelf.getJSONArray("books");
            if(list.length()>3000)throw new IllegalArgumentException("Há livros demais em uma estante.");
            // A manual order may not repeat a book, and the library's manual order must list
            // exactly the backup's books.
            if(shelf.optBoolean("manualOrder")){
                HashSet<String> positions=new HashSet<>();
                for(int position=0;position<list.length();position++)if(!positions.add(list.getString(position)))throw new IllegalArgumentException("Há posições repetidas na grade do backup.");
                if(shelf.optBoolean("library")&&!positions.equals(bookIds))throw new IllegalArgumentException("A ordem da biblioteca está incompleta no backup.");
            }
            for(int position=0;position<list.length();position++)if(!(list.get(position) instanceof String)||!bookIds.contains(list.getString(position)))throw new IllegalArgumentException("Uma estante faz referência a um livro ausente no backup.");
        }
    }

    /**
     * bounded clamps to 0..100000, e.g. -5 → 0 and 250000 → 100000; clipped cuts text to a maximum
     * length.
     */
    private int bounded(JSONObject item,String key){return Math.max(0,Math.min(100000,item.optInt(key,0)));}
    private String clipped(JSONObject item,String key,int length){String value=item.optString(key,"");return value.length()>length?value.substring(0,length):value;}
    /**
     * Validates again, writes covers to new files, then replaces all books and notes and the
     * shelves. Any failure deletes the cover files written so far.
     */
    private void restore(JSONObject root) throws Exception {
        validateBackup(root);
        ArrayList<LibraryDb.Book> books=new ArrayList<>();
        ArrayList<LibraryDb.Note> notes=new ArrayList<>();
        ArrayList<File> newCovers=new ArrayList<>();
        try{
        JSONArray sourceBooks=root.getJSONArray("books");
        for(int index=0;index<sourceBooks.length();index++){
            JSONObject item=sourceBooks.getJSONObject(index);
            LibraryDb.Book book=new LibraryDb.Book();
            // Statuses not in STATUS_KEYS stay "want".
            book.id=item.getString("id");book.title=item.getString("title").trim();book.author=clipped(item,"author",180);book.category=BookCategories.clean(clipped(item,"category",70));book.status="want";
            for(String status:STATUS_KEYS) if(status.equals(item.optString("status"))) book.status=status;
            // The page is capped at the total. The rating is clamped to 0..5 and rounded to
            // halves, e.g. 3.74 → 7.48 → 7 → 3.5. A missing order uses the array index.
            book.total=bounded(item,"total");book.page=bounded(item,"page");if(book.total>0)book.page=Math.min(book.page,book.total);book.summary=clipped(item,"summary",200_000);book.rating=Math.round(Math.max(0,Math.min(5,item.optDouble("rating",0)))*2)/2d;book.review=clipped(item,"review",10_000);book.reviewPublic=item.optBoolean("reviewPublic",true);book.identification=clipped(item,"identificationNote",500);book.order=Math.max(0,item.optInt("order",index));book.created=time(item,"createdAt");book.updated=time(item,"updatedAt");book.color=item.optString("color","#4c7061");
            String cover=item.optString("cover");
            if(!cover.isEmpty()){
                // The base64 payload follows the first comma of the data URL.
                byte[] data=Base64.decode(cover.substring(cover.indexOf(',')+1),Base64.DEFAULT);
                // Decoding only the bounds checks that the bytes form an image no larger than
                // 20000 pixels per side.
                BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,options);if(options.outWidth<=0||options.outHeight<=0||options.outWidth>20000||options.outHeight>20000)throw new IllegalArgumentException("Uma capa do backup não é uma imagem válida.");
                File file=new File(coverDir,"import-"+UUID.randomUUID()+".jpg");newCovers.add(file);try(FileOutputStream output=new FileOutputStream(file)){output.write(data);}book.cover=file.getName();
            }
            books.add(book);
            JSONArray noteArray=item.optJSONArray("notes");
            if(noteArray!=null) for(int noteIndex=0;noteIndex<noteArray.length();noteIndex++){
                JSONObject note=noteArray.getJSONObject(noteIndex);
                LibraryDb.Note saved=new LibraryDb.Note();saved.id=note.getString("id");saved.bookId=book.id;saved.page=(note.isNull("page")||!note.has("page"))?null:Integer.valueOf(bounded(note,"page"));saved.label=clipped(note,"label",100);saved.text=note.getString("text");saved.created=time(note,"createdAt");saved.updated=time(note,"updatedAt");notes.add(saved);
            }
        }
        db.replace(books,notes);db.restoreShelves(root.optJSONArray("shelves"));
        // Remove cover files no longer referenced by any restored book.
        HashSet<String> kept=new HashSet<>();for(LibraryDb.Book book:books)if(!book.cover.isEmpty())kept.add(book.cover);File[] files=coverDir.listFiles();if(files!=null)for(File file:files)if(!kept.contains(file.getName()))file.delete();
        // Cached bitmaps may refer to deleted files or replaced books.
        images.evictAll();
        }catch(Exception error){for(File file:newCovers)file.delete();throw error;}
    }

	/**
	 * State of the edit-profile screen: values captured from the fields, an optional draft photo
	 * file, and flags for saving and for a locked handle.
	 */
	private final class ProfileEditor {
		JSONObject original;
		EditText nameEdit;
		EditText handleEdit;
		EditText bioEdit;
		Button saveButton;
		String name;
		String handle;
		String bio;
		String draftAvatar;
		boolean avatarChanged;
		boolean saving;
		boolean locked;

		/**
		 * Starts from the cached user; a saved draft overrides name, handle and bio.
		 */
		ProfileEditor(final JSONObject draft) {
			original = online.cachedUser();
			draftAvatar = "";
			avatarChanged = false;
			saving = false;
			name = original.optString("name");
			if (draft != null) name = draft.optString("name", name);
			handle = original.optString("handle");
			if (draft != null) handle = draft.optString("handle", handle);
			bio = original.optString("bio");
			if (draft != null) bio = draft.optString("bio", original.optString("bio"));
			// Without an explicit flag, only the generated "leitor-..." handles can still be changed.
			if (original.has("handleLocked")) locked = original.optBoolean("handleLocked");
			else locked = !original.optString("handle").matches("leitor-(?:[a-z0-9_-]{10}|[a-z0-9_-]{12})");
			// A locked handle always shows the stored value, even if a draft held another.
			if (locked) handle = original.optString("handle");
			if (draft != null) {
				avatarChanged = draft.optBoolean("avatarChanged");
				draftAvatar = draft.optString("draftAvatar");
				// A draft photo that no longer passes validDraft, e.g. after the cache was
				// cleared, is dropped along with its change flag.
				if (!draftAvatar.isEmpty() && !validDraft()) {
					draftAvatar = "";
					avatarChanged = false;
				}
			}
		}

		/**
		 * Only files directly in the cache folder with the draft prefix count, so clearDraft never
		 * deletes anything else.
		 */
		boolean validDraft() {
			final File file = new File(draftAvatar);
			return file.getParentFile() != null && file.getParentFile().equals(getCacheDir())
				&& file.getName().startsWith("avatar-draft-") && file.exists();
		}

		/**
		 * Copies the fields into the strings; before the first render there are no fields and
		 * nothing changes.
		 */
		void capture() {
			if (nameEdit == null) return;
			name = nameEdit.getText().toString();
			handle = handleEdit.getText().toString();
			bio = bioEdit.getText().toString();
		}

		/**
		 * Captures first so the saved state holds the latest typing.
		 */
		JSONObject snapshot() {
			capture();
			final JSONObject result = new JSONObject();
			try {
				result.put("name", name);
				result.put("handle", handle);
				result.put("bio", bio);
				result.put("draftAvatar", draftAvatar);
				result.put("avatarChanged", avatarChanged);
			} catch (final Exception ignored) {}
			return result;
		}

		/**
		 * Deletes the draft file when valid and forgets its path.
		 */
		void clearDraft() {
			if (!draftAvatar.isEmpty() && validDraft()) new File(draftAvatar).delete();
			draftAvatar = "";
		}

		/**
		 * Refused while a save runs, since the save callback navigates by itself.
		 */
		void cancel() {
			if (saving) {
				say("Aguarde o perfil terminar de salvar.");
				return;
			}
			clearDraft();
			profileEditor = null;
			hideKeyboard();
			showAccount(false);
		}

		/**
		 * Captures the typing first because the photo result rebuilds the screen from the captured
		 * values.
		 */
		void pickPhoto() {
			if (saving) return;
			capture();
			final Intent photo = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			photo.addCategory(Intent.CATEGORY_OPENABLE);
			photo.setType("image/*");
			startActivityForResult(photo, PICK_AVATAR);
		}

		/**
		 * Replaces any earlier draft with the new file and marks the photo as changed.
		 */
		void accept(final File file) {
			capture();
			clearDraft();
			draftAvatar = file.getAbsolutePath();
			avatarChanged = true;
			render();
		}

		/**
		 * Rebuilds the whole screen with new fields filled from the captured values.
		 */
		void render() {
			screen = "edit-profile";
			frame(true);
			final LinearLayout content = scrollBody();
			content.addView(caption("DO SEU JEITO"));
			gap(content, 11);
			content.addView(heading("Editar meu perfil.", 30));
			gap(content, 19);

			final LinearLayout preview = row();
			preview.setGravity(Gravity.CENTER);
			// Preview uses the draft file when there is one; a change without a draft means the
			// photo was removed, so the stored avatar is ignored.
			preview.addView(avatarBadge(original, 112,
				!draftAvatar.isEmpty() && validDraft() ? new File(draftAvatar) : null,
				avatarChanged && draftAvatar.isEmpty()));
			content.addView(preview);
			gap(content, 15);
			final Button choose = button("Escolher foto de perfil", false, () -> pickPhoto());
			content.addView(choose, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(45)));
			// Remover foto appears while there is a stored or a draft photo; it sets the change
			// flag with no draft, which save turns into an empty avatar.
			if (!original.optString("avatar").isEmpty() || !draftAvatar.isEmpty()) {
				gap(content, 9);
				final Button remove = button("Remover foto", false, () -> {
					if (saving) return;
					capture();
					clearDraft();
					avatarChanged = true;
					render();
				});
				content.addView(remove, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(43)));
			}

			gap(content, 21);
			nameEdit = input("Como você quer aparecer?", false);
			nameEdit.setSingleLine(true);
			nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(80) });
			nameEdit.setText(name);
			labelInput(content, "Nome do perfil", nameEdit);
			handleEdit = input("Seu usuário", false);
			handleEdit.setSingleLine(true);
			handleEdit.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			handleEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
			handleEdit.setText(handle);
			handleEdit.setEnabled(!locked);
			labelInput(content, "@Usuário", handleEdit);
			content.addView(txt(locked ? "Este @ está reservado à sua conta. Nome, foto e descrição continuam editáveis." : "Escolha seu @ com cuidado: ele ficará fixo e reservado à sua conta depois de salvar. Use letras sem acentos, números, traço ou sublinhado.", 11, MUTED, false));

			gap(content, 18);
			bioEdit = input("Um pouco sobre você e suas leituras", false);
			bioEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			bioEdit.setGravity(Gravity.TOP);
			bioEdit.setMinLines(3);
			bioEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(300) });
			bioEdit.setText(bio);
			labelInput(content, "Descrição (opcional)", bioEdit);

			gap(content, 8);
			saveButton = button("Salvar alterações", true, () -> save());
			content.addView(saveButton, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(48)));
			gap(content, 10);
			final Button cancel = button("Cancelar", false, () -> cancel());
			content.addView(cancel, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
			gap(content, 15);
			content.addView(txt("Depois de salvar, você volta para a apresentação do seu perfil. As estantes mantêm a privacidade que você escolheu.", 11, MUTED, false));
		}

		/**
		 * Validates, builds the avatar value, disables the form and sends the update. Success
		 * closes the editor; failure re-enables it.
		 */
		void save() {
			if (saving) return;
			capture();
			// " @Leitor_1 " becomes "leitor_1" before the 3 to 40 character check.
			final String cleanHandle = handle.trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
			EditText problem = null;
			if (name.trim().isEmpty()) {
				nameEdit.setError("Informe o nome do perfil.");
				problem = nameEdit;
			} else if (!cleanHandle.matches("[a-z0-9][a-z0-9_-]{2,39}")) {
				handleEdit.setError("Use de 3 a 40 letras, números, traços ou sublinhados.");
				problem = handleEdit;
			}
			if (problem != null) {
				problem.requestFocus();
				return;
			}
			try {
				// null keeps the current avatar, "" removes it.
				String avatar = null;
				// A draft file becomes inline image data; a change without a draft sends an empty
				// string.
				if (avatarChanged) {
					avatar = "";
					if (!draftAvatar.isEmpty()) {
						avatar = OnlineClient.coverData(new File(draftAvatar));
					}
				}
				saving = true;
				saveButton.setEnabled(false);
				saveButton.setText("Salvando perfil…");
				nameEdit.setEnabled(false);
				handleEdit.setEnabled(false);
				bioEdit.setEnabled(false);
				online.updateProfile(name.trim(), cleanHandle, bio.trim(), avatar, new OnlineClient.Callback<JSONObject>() {
					@Override
					public void success(final JSONObject saved) {
						clearDraft();
						profileEditor = null;
						images.evictAll();
						hideKeyboard();
						showAccount(false);
						say("Perfil salvo.");
					}

					@Override
					public void failure(final Exception error) {
						saving = false;
						saveButton.setEnabled(true);
						saveButton.setText("Salvar alterações");
						nameEdit.setEnabled(true);
						// The handle stays disabled when it is locked.
						handleEdit.setEnabled(!locked);
						bioEdit.setEnabled(true);
						onlineError(error);
					}
				});
			} catch (final Exception problemWithImage) {
				saving = false;
				saveButton.setEnabled(true);
				saveButton.setText("Salvar alterações");
				fail(problemWithImage);
			}
		}
	}

	/**
	 * State and lookups of the add and edit book dialog. Four lookups (title, category, cover,
	 * scan) each keep a generation counter and a Future: stopping one bumps its counter and
	 * cancels the Future, and every callback compares its captured generation before touching
	 * views.
	 */
	private final class BookEditor {
		final String id;
		EditText title;
		EditText author;
		EditText total;
		AutoCompleteTextView category;
		TextView categoryStatus;
		String selectedCover;
		File scannedPhoto;
		File cameraPhoto;
		boolean scanBarcode = true;
		String pendingScanUri = "";
		String scanInputUri = "";
		String scanQuery = "";
		ImageView preview;
		LinearLayout suggestionsBox;
		TextView lookupStatus;
		Button skipCover;
		Button useScannedPhoto;
		Button cancelScan;
		boolean candidatesFromScan = false;
		final ArrayList<BookCatalog.Info> suggestions = new ArrayList<>();
		final Runnable searchAfterTyping;
		AlertDialog dialog;
		int titleGeneration = 0;
		int coverGeneration = 0;
		int categoryGeneration = 0;
		int scanGeneration = 0;
		Future<?> titleRequest;
		Future<?> automaticCoverRequest;
		Future<?> categoryRequest;
		Future<?> scanRead;
		Future<?> scanLookup;
		boolean applyingMetadata = false;
		boolean coverFromSuggestion = false;
		boolean coverBusy = false;
		boolean scanning = false;

		/**
		 * A saved draft takes precedence over the edited book; a new book starts empty.
		 */
		BookEditor(final LibraryDb.Book edited, final JSONObject draft) {
			id = draft != null ? draft.optString("id", "") : edited == null ? "" : edited.id;
			selectedCover = draft != null ? draft.optString("cover", "") : edited == null ? "" : edited.cover;
			if (draft != null) {
				final String saved = draft.optString("scanPhoto");
				final String captured = draft.optString("cameraPhoto");
				// Names must match the scanner's patterns and are resolved only inside its folder;
				// files that are gone are skipped.
				if (saved.matches("scan-[a-zA-Z0-9-]+\\.jpg")) {
					final File candidate = new File(CoverScanner.directory(MainActivity.this), saved);
					if (candidate.isFile()) scannedPhoto = candidate;
				}
				if (captured.matches("capture-[a-zA-Z0-9-]+\\.jpg")) {
					final File candidate = new File(CoverScanner.directory(MainActivity.this), captured);
					if (candidate.isFile()) cameraPhoto = candidate;
				}
				scanBarcode = draft.optBoolean("scanBarcode", true);
				pendingScanUri = draft.optString("pendingScanUri");
				scanInputUri = draft.optString("scanInputUri");
				scanQuery = draft.optString("scanQuery");
			}
			coverFromSuggestion = draft != null && draft.optBoolean("coverFromSuggestion", false);
			title = input("Nome do livro", false);
			title.setSingleLine(true);
			title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(220) });
			author = input("Quem escreveu?", false);
			author.setFilters(new InputFilter[] { new InputFilter.LengthFilter(180) });
			total = input("Total de páginas", true);
			category = new AutoCompleteTextView(MainActivity.this);
			category.setTypeface(sansFont);
			category.setMinHeight(d(48));
			category.setTextSize(15);
			category.setTextColor(INK);
			category.setHintTextColor(MUTED);
			category.setPadding(d(13), d(12), d(13), d(12));
			category.setBackground(controlBackground(WHITE, BORDER, 8));
			category.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			category.setSingleLine(true);
			category.setFilters(new InputFilter[] { new InputFilter.LengthFilter(70) });
			category.setHint("Escolha ou escreva uma categoria");
			category.setThreshold(0);
			category.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_dropdown_item_1line,
				bookCatalog.categoryNames()));
			category.setOnClickListener(v -> category.showDropDown());
			// setText with false skips filtering, so the dropdown does not open while loading.
			category.setText(BookCategories.clean(draft != null ? draft.optString("category", "")
				: edited == null ? "" : edited.category), false);
			categoryStatus = txt("A categoria é preenchida ao escolher um livro. Você pode corrigir ou escrever outra.",
				11, MUTED, false);
			categoryStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			title.setText(draft != null ? draft.optString("title") : edited == null ? "" : edited.title);
			author.setText(draft != null ? draft.optString("author") : edited == null ? "" : edited.author);
			total.setText(draft != null ? draft.optString("total") : edited == null || edited.total == 0 ? "" : String.valueOf(edited.total));
			preview = new ImageView(MainActivity.this);
			preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			preview.setContentDescription("Prévia da capa escolhida");
			card(preview, PALE, LINE, 5);
			preview.setClipToOutline(true);
			refreshCover();
			lookupStatus = txt("Digite pelo menos 2 letras para ver sugestões online. Você também pode preencher à mão.",
				11, MUTED, false);
			lookupStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			suggestionsBox = col();
			searchAfterTyping = () -> searchTitles();
			title.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(final CharSequence text, final int start, final int count, final int next) {
				}

				@Override
				public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
					// Filling fields programmatically sets applyingMetadata, so catalog results do
					// not start another search.
					if (applyingMetadata) return;
					stopScan();
					stopCategorySearch();
					stopTitleSearch();
					stopAutomaticCover();
					suggestions.clear();
					suggestionsBox.removeAllViews();
					final String query = text.toString().trim();
					// Too short, or only digits, X and dashes without forming a valid ISBN, such
					// as "97885", shows the hint instead of searching.
					if (query.length() < 2 || query.matches("[0-9Xx\\s-]+") && !CoverText.validIsbn(CatalogQuery.isbn(query))) {
						lookupStatus.setText("Digite pelo menos 2 letras para ver sugestões. Todos os campos podem ser preenchidos à mão.");
						return;
					}
					lookupStatus.setText("Buscando sugestões…");
					// Searches 450 ms after the last keystroke; stopTitleSearch above already
					// removed any earlier pending run.
					handler.postDelayed(searchAfterTyping, 450);
				}

				@Override
				public void afterTextChanged(final Editable editable) {
				}
			});
			// Leaving the title or author field with an empty category starts an automatic
			// category lookup.
			title.setOnFocusChangeListener((v, focused) -> {
				if (!focused && !applyingMetadata && BookCategories.clean(category.getText().toString()).isEmpty())
					identifyCategory(false);
			});
			author.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(final CharSequence text, final int start, final int count, final int next) {
				}

				@Override
				public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
					// Author edits cancel running lookups but do not start a search themselves.
					if (!applyingMetadata) {
						stopScan();
						stopCategorySearch();
						stopTitleSearch();
					}
				}

				@Override
				public void afterTextChanged(final Editable editable) {
				}
			});
			author.setOnFocusChangeListener((v, focused) -> {
				if (!focused && !applyingMetadata && BookCategories.clean(category.getText().toString()).isEmpty())
					identifyCategory(false);
			});
			category.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(final CharSequence text, final int start, final int count, final int next) {
				}

				@Override
				public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
					// A category the user types stops the automatic lookup so it is not
					// overwritten.
					if (applyingMetadata) return;
					stopScan();
					stopCategorySearch();
					categoryStatus.setText("Sua escolha será mantida. Você pode usar uma das sugestões ou escrever uma categoria.");
				}

				@Override
				public void afterTextChanged(final Editable editable) {
				}
			});
		}

		/**
		 * True only while this editor is the current one and its dialog is showing; callbacks use
		 * it to drop late results.
		 */
		boolean active() {
			return !isDestroyed() && bookEditor == this && dialog != null && dialog.isShowing();
		}

		void searchTitles() {
			searchTitles(title.getText().toString().trim(), author.getText().toString().trim(),
				"title", true);
		}

		/**
		 * Runs a catalog search. lookupMode "author" searches by author; fromTitle ties the
		 * results to the title text at request time.
		 */
		void searchTitles(final String query, final String authorQuery, final String lookupMode,
			final boolean fromTitle) {
			if (!active()) return;
			if (query.length() < 2) {
				title.setError("Digite um título, autor ou ISBN.");
				return;
			}
			final String isbn = CatalogQuery.isbn(query);
			// 8 to 13 ISBN characters that fail validation are rejected before any request.
			if (isbn.matches("[0-9X]{8,13}") && !CoverText.validIsbn(isbn)) {
				lookupStatus.setText("Confira o ISBN: são 10 ou 13 caracteres, com todos os dígitos do código de barras.");
				return;
			}
			stopTitleSearch();
			final int generation = ++titleGeneration;
			final String label = "author".equals(lookupMode) ? "autor" : CoverText.validIsbn(isbn) ? "ISBN"
				: "título e autor";
			lookupStatus.setText("Buscando por " + label + "…");
			titleRequest = bookCatalog.suggest(query, authorQuery, lookupMode,
				new BookCatalog.Callback<ArrayList<BookCatalog.Info>>() {
					@Override
					public void success(final ArrayList<BookCatalog.Info> found) {
						// Results typed from the title field are dropped once the title has changed.
						if (active() && generation == titleGeneration
							&& (!fromTitle || query.equals(title.getText().toString().trim()))) {
							showBookSuggestions(found, false);
							lookupStatus.setText(found.isEmpty()
								? "Não encontramos nessa busca. Tente parte do título, o autor ou o ISBN do código de barras atrás do livro."
								: "Confira título e autor e toque em Usar este livro. As páginas ficam para você informar.");
						}
					}

					@Override
					public void failure() {
						if (active() && generation == titleGeneration) {
							lookupStatus.setText("As sugestões não estão disponíveis agora. Continue preenchendo à mão ou tente novamente.");
							suggestionsBox.removeAllViews();
						}
					}
				});
		}

        /**
         * Alternatives: author search, typed ISBN, barcode photo or a web search. The handler
         * dispatches by index, so the order of the items matters.
         */
        void otherSearch() {
            if (!active()) {
                return;
            }
            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Outras formas de encontrar o livro")
                .setItems(new String[]{
                    "Buscar livros de um autor",
                    "Digitar ISBN do código de barras",
                    "Fotografar código de barras/ISBN",
                    "Pesquisar título/autor na web"
                }, (dialogInterface, which) -> {
                    if (which == 2) {
                        scanSource();
                        return;
                    }
                    if (which == 3) {
                        String query = title.getText().toString().trim()
                            + " "
                            + author.getText().toString().trim();
                        if (query.trim().length() < 2) {
                            title.setError("Digite o título ou autor para pesquisar.");
                            return;
                        }
                        startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.google.com/search?q="
                                + Uri.encode(query.trim() + " livro ISBN capa"))
                        ));
                        return;
                    }
                    final boolean authorSearch = which == 0;
                    final EditText text = input(authorSearch ? "Nome do autor" : "ISBN de 10 ou 13 caracteres", false);
                    text.setSingleLine(true);
                    if (authorSearch) {
                        text.setText(author.getText());
                    } else {
                        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                    final LinearLayout layout = col();
                    labelInput(layout, authorSearch ? "Autor" : "ISBN", text);
                    layout.addView(txt(authorSearch
                            ? "Veja os livros deste autor e escolha o seu exemplar."
                            : "O ISBN fica na parte de trás do livro, abaixo do código de barras. Hífens são aceitos.",
                        12, MUTED, false));
                    final AlertDialog searchDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(authorSearch ? "Buscar por autor" : "Buscar edição pelo ISBN")
                        .setView(dialogScroll(layout))
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Buscar", null)
                        .create();
                    searchDialog.setOnShowListener(shownInterface -> searchDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(view -> {
                            String typed = text.getText().toString().trim();
                            // An author needs 2 characters; an ISBN must be valid and is sent in
                            // its cleaned form.
                            if (authorSearch ? typed.length() < 2 : !CoverText.validIsbn(CatalogQuery.isbn(typed))) {
                                text.setError(authorSearch
                                    ? "Digite o nome do autor."
                                    : "Confira todos os dígitos do ISBN.");
                                return;
                            }
                            searchDialog.dismiss();
                            searchTitles(authorSearch
                                    ? typed
                                    : CatalogQuery.isbn(typed),
                                "",
                                authorSearch ? "author" : "title",
                                false);
                        }));
                    searchDialog.show();
                })
                .setNegativeButton("Fechar", null)
                .show();
        }

        /**
         * Keeps every result but shows at most 8 cards.
         */
        void showBookSuggestions(
            ArrayList<BookCatalog.Info> found,
            boolean fromScan
        ) {
            suggestions.clear();
            suggestions.addAll(found);
            candidatesFromScan = fromScan;
            suggestionsBox.removeAllViews();
            int shown = Math.min(8, found.size());
            for (int i = 0; i < shown; i++) {
                BookCatalog.Info info = found.get(i);
                LinearLayout box = col();
                pad(box, 13);
                card(box, WHITE, LINE, 8);
                box.addView(txt(info.title, 14, INK, true));
                gap(box, 6);
                box.addView(txt(info.detail(), 11, MUTED, false));
                gap(box, 9);
                Button choose = button("Usar este livro", false, () -> choose(info, fromScan));
                box.addView(choose, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
                suggestionsBox.addView(box);
                gap(suggestionsBox, 9);
            }
        }

        /**
         * Bumping the generation drops an in-flight result even when cancel() comes too late; the
         * typing timer is removed too. The status changes only when a request was actually
         * cancelled.
         */
        void stopTitleSearch() {
            titleGeneration++;
            handler.removeCallbacks(searchAfterTyping);
            if (titleRequest != null) {
                titleRequest.cancel(true);
                titleRequest = null;
                lookupStatus.setText("Você pode corrigir os dados e preencher os campos à mão.");
            }
        }

        /**
         * Save stays disabled while scanning or fetching a cover, and its label says which.
         */
        void updateScanButton() {
            if (cancelScan != null) {
                cancelScan.setVisibility(scanning ? View.VISIBLE : View.GONE);
            }
            if (dialog != null && dialog.isShowing()) {
                Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                save.setEnabled(!scanning && !coverBusy);
                save.setText(scanning
                        ? "Identificando livro…"
                        : coverBusy ? "Buscando capa…" : "Salvar livro");
            }
        }

        /**
         * Cancels both scan stages and clears the pending URI so a recreated editor does not
         * resume this scan.
         */
        void stopScan() {
            scanGeneration++;
            pendingScanUri = "";
            if (scanRead != null) {
                scanRead.cancel(true);
                scanRead = null;
            }
            if (scanLookup != null) {
                scanLookup.cancel(true);
                scanLookup = null;
            }
            scanning = false;
            updateScanButton();
        }

        /**
         * Deletes scan photos and releases read access to the picked image; a permission that was
         * never persisted throws and is ignored.
         */
        void deleteScanFiles() {
            if (scannedPhoto != null) {
                scannedPhoto.delete();
            }
            if (cameraPhoto != null) {
                cameraPhoto.delete();
            }
            if (!scanInputUri.isEmpty()) {
                try {
                    getContentResolver().releasePersistableUriPermission(
                        Uri.parse(scanInputUri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                } catch (Exception ignored) {
                }
            }
            scannedPhoto = null;
            cameraPhoto = null;
            scanInputUri = "";
        }

        /**
         * The first two options read a barcode, the last two a cover; options 1 and 3 use the
         * gallery, the others the camera.
         */
        void scanSource() {
            if (!active()) {
                return;
            }
            new AlertDialog.Builder(MainActivity.this)
                .setTitle("Identificar livro pela foto")
                .setItems(new String[]{
                    "Fotografar código de barras/ISBN (atrás)",
                    "Escolher foto do código de barras/ISBN",
                    "Fotografar capa (alternativa)",
                    "Escolher foto da capa"
                }, (dialogInterface, which) -> guard(() -> {
                    stopTitleSearch();
                    stopAutomaticCover();
                    stopScan();
                    scanBarcode = which < 2;
                    if (which == 1 || which == 3) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, SCAN_GALLERY);
                        return;
                    }
                    // A previous capture is deleted before an empty file is created for the camera
                    // app to write into.
                    if (cameraPhoto != null) {
                        cameraPhoto.delete();
                    }
                    cameraPhoto = new File(
                        CoverScanner.directory(MainActivity.this),
                        "capture-" + UUID.randomUUID() + ".jpg"
                    );
                    try {
                        cameraPhoto.createNewFile();
                    } catch (IOException error) {
                        throw new IllegalStateException("Não foi possível preparar a foto.", error);
                    }
                    // The camera gets a content URI through the FileProvider; the ClipData lets
                    // the grant flags apply to that URI.
                    Uri uri = FileProvider.getUriForFile(
                        MainActivity.this,
                        getPackageName() + ".files",
                        cameraPhoto
                    );
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    camera.setClipData(ClipData.newRawUri("Foto para identificar livro", uri));
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        startActivityForResult(camera, SCAN_CAMERA);
                    } catch (ActivityNotFoundException error) {
                        cameraPhoto.delete();
                        cameraPhoto = null;
                        say("Não há câmera disponível. Escolha uma foto da galeria.");
                    }
                }))
                .setNegativeButton("Cancelar", null)
                .show();
        }

        /**
         * Two stages: the scanner reads the image, then the catalog looks up what was read. Both
         * stages check scanGeneration, so a newer scan, a cancel or a closed dialog discards their
         * results.
         */
        void readScan(Uri uri) {
            if (!active()) {
                return;
            }
            stopTitleSearch();
            stopCategorySearch();
            stopAutomaticCover();
            stopScan();
            pendingScanUri = uri.toString();
            // A gallery content URI replaces the remembered input; a file URI keeps an earlier
            // content URI so deleteScanFiles can still release it.
            if (scanInputUri.isEmpty() || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                scanInputUri = pendingScanUri;
            }
            int generation = ++scanGeneration;
            scanning = true;
            updateScanButton();
            suggestionsBox.removeAllViews();
            lookupStatus.setText(scanBarcode
                    ? "Lendo o código de barras/ISBN…"
                    : "Lendo a capa…");
            scanRead = coverScanner.read(uri, scanBarcode, new CoverScanner.Callback() {
                @Override
                public void success(CoverScanner.Reading reading) {
                    // A stale reading still produced a photo file, which is deleted here.
                    if (!active() || generation != scanGeneration) {
                        reading.photo.delete();
                        return;
                    }
                    pendingScanUri = "";
                    if (scannedPhoto != null) {
                        scannedPhoto.delete();
                    }
                    scannedPhoto = reading.photo;
                    // The pending URI now points at the scanner's own photo, so a recreated editor
                    // repeats the lookup without the original image.
                    pendingScanUri = Uri.fromFile(scannedPhoto).toString();
                    scanQuery = reading.queries.get(0);
                    if (cameraPhoto != null) {
                        cameraPhoto.delete();
                        cameraPhoto = null;
                    }
                    if (useScannedPhoto != null) {
                        // Using the photo as the cover only applies to cover scans.
                        useScannedPhoto.setVisibility(scanBarcode ? View.GONE : View.VISIBLE);
                    }
                    lookupStatus.setText(scanBarcode
                            ? "ISBN lido: " + scanQuery + ". Procurando esta edição…"
                            : "Capa lida. Procurando o livro…");
                    scanLookup = bookCatalog.identify(reading, new BookCatalog.Callback<ArrayList<BookCatalog.Info>>() {
                        @Override
                        public void success(ArrayList<BookCatalog.Info> found) {
                            if (!active() || generation != scanGeneration) {
                                return;
                            }
                            pendingScanUri = "";
                            scanning = false;
                            updateScanButton();
                            if (found.isEmpty()) {
                                lookupStatus.setText("Não encontramos esta edição. Confira o ISBN lido ou tente pelo título e autor.");
                                new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("Confira o título lido")
                                    .setMessage("Texto lido: " + scanQuery
                                        + ". Você pode corrigir o título no cadastro ou tentar outra foto.")
                                    .setPositiveButton("Usar texto na busca", (dialogInterface, which) -> {
                                        title.setText(scanQuery);
                                        searchTitles();
                                    })
                                    .setNegativeButton("Continuar no cadastro", null)
                                    .show();
                                return;
                            }
                            // Auto-chooses only when the best match is strong and ahead of the
                            // next different book. Main 99 with other 80: 99 ≥ 98 and a gap of 19
                            // ≥ 12, so it is chosen. Main 90 on a three-word title: under 98 and
                            // fewer than 4 terms, so the list is shown.
                            BookCatalog.Info main = found.get(0);
                            int mainScore = CoverText.score(
                                main.title,
                                main.author,
                                main.isbn,
                                reading.text
                            );
                            int otherScore = 0;
                            for (int i = 1; i < found.size(); i++) {
                                BookCatalog.Info other = found.get(i);
                                if (!BookCatalog.plain(main.title + main.author).equals(
                                    BookCatalog.plain(other.title + other.author))) {
                                    otherScore = CoverText.score(
                                        other.title,
                                        other.author,
                                        other.isbn,
                                        reading.text
                                    );
                                    break;
                                }
                            }
                            // Let the user pick unless the best match is strong and clearly ahead of the next different book.
                            if ((mainScore < 98
                                && (mainScore < 82 || BookSearch.terms(main.title).length < 4))
                                || mainScore - otherScore < 12) {
                                showBookSuggestions(found, true);
                                lookupStatus.setText("Encontramos estas opções na foto. Confira o título e toque em Usar este livro.");
                                return;
                            }
                            choose(main, true);
                        }

                        @Override
                        public void failure() {
                            if (!active() || generation != scanGeneration) {
                                return;
                            }
                            pendingScanUri = "";
                            scanning = false;
                            updateScanButton();
                            lookupStatus.setText("A foto foi lida, mas os catálogos não responderam. Tente o ISBN digitado ou a busca pelo título/autor.");
                        }
                    });
                }

                @Override
                public void failure(String message) {
                    if (!active() || generation != scanGeneration) {
                        return;
                    }
                    pendingScanUri = "";
                    scanning = false;
                    updateScanButton();
                    lookupStatus.setText(message);
                }
            });
        }

        void stopCategorySearch() {
            categoryGeneration++;
            if (categoryRequest != null) {
                categoryRequest.cancel(true);
                categoryRequest = null;
            }
        }

        /**
         * userRequested shows errors; automatic calls stay silent when the title is too short.
         */
        void identifyCategory(boolean userRequested) {
            if (!active()) {
                return;
            }
            final String name = title.getText().toString().trim();
            final String writer = author.getText().toString().trim();
            if (name.length() < 2) {
                if (userRequested) {
                    title.setError("Digite o título para identificar o livro.");
                    title.requestFocus();
                }
                return;
            }
            stopCategorySearch();
            final int generation = ++categoryGeneration;
            categoryStatus.setText("Identificando a categoria deste livro…");
            categoryRequest = bookCatalog.suggest(
                name,
                new BookCatalog.Callback<ArrayList<BookCatalog.Info>>() {
                    @Override
                    public void success(ArrayList<BookCatalog.Info> found) {
                        // Results are dropped if the title or author changed since the request.
                        if (!active()
                            || generation != categoryGeneration
                            || !name.equals(title.getText().toString().trim())
                            || !writer.equals(author.getText().toString().trim())) {
                            return;
                        }
                        String value = BookCatalog.identifiedCategory(found, name, writer);
                        if (value.isEmpty()) {
                            categoryStatus.setText("Confira o título e o autor ou escolha uma categoria manualmente.");
                            return;
                        }
                        // Stopping first invalidates any other category lookup; applyingMetadata
                        // keeps the category watcher from treating this as a user edit.
                        stopCategorySearch();
                        applyingMetadata = true;
                        try {
                            category.setText(value, false);
                            category.setError(null);
                        } finally {
                            applyingMetadata = false;
                        }
                        categoryStatus.setText("Categoria identificada: " + value
                                + ". Você pode corrigir se precisar.");
                    }

                    @Override
                    public void failure() {
                        if (!active() || generation != categoryGeneration) {
                            return;
                        }
                        categoryStatus.setText("Não foi possível identificar agora. Escolha uma categoria ou escreva a sua.");
                    }
                }
            );
        }

        /**
         * The skip button is visible only while a cover is being fetched.
         */
        void setCoverBusy(boolean busy) {
            coverBusy = busy;
            if (skipCover != null) {
                skipCover.setVisibility(busy ? View.VISIBLE : View.GONE);
            }
            if (dialog != null && dialog.isShowing()) {
                Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (save != null) {
                    save.setEnabled(!busy && !scanning);
                    save.setText(scanning
                            ? "Identificando livro…"
                            : busy ? "Buscando capa…" : "Salvar livro");
                }
            }
        }

        /**
         * The status message changes only if a cover fetch was running.
         */
        void stopAutomaticCover() {
            boolean busy = coverBusy;
            coverGeneration++;
            if (automaticCoverRequest != null) {
                automaticCoverRequest.cancel(true);
                automaticCoverRequest = null;
            }
            setCoverBusy(false);
            if (busy) {
                lookupStatus.setText("Os dados continuam editáveis. Você pode escolher a capa depois.");
            }
        }

        /**
         * Stops every lookup; used on cancel, on save and when the activity is destroyed.
         */
        void stopLookups() {
            stopScan();
            stopCategorySearch();
            stopTitleSearch();
            stopAutomaticCover();
            suggestionsBox.removeAllViews();
        }

        void choose(BookCatalog.Info info) {
            choose(info, false);
        }

        /**
         * Fills the form from a catalog entry and, when it has a cover, fetches it in the
         * background.
         */
        void choose(BookCatalog.Info info, boolean fromScan) {
            stopScan();
            stopCategorySearch();
            stopTitleSearch();
            stopAutomaticCover();
            suggestionsBox.removeAllViews();
            applyingMetadata = true;
            try {
                title.setText(info.title);
                title.setSelection(title.length());
                if (!info.author.isEmpty()) {
                    author.setText(info.author);
                }
                category.setText(BookCategories.clean(info.category), false);
                categoryStatus.setText(info.category.isEmpty()
                        ? "O catálogo não informou uma categoria. Escolha ou escreva a sua."
                        : "Categoria identificada: " + info.category
                            + ". Você pode corrigir se precisar.");
                // A cover that came from an earlier suggestion belonged to another book, so it is
                // deleted; a cover the user picked is kept.
                if (coverFromSuggestion) {
                    discardDraft();
                    selectedCover = "";
                    coverFromSuggestion = false;
                }
                refreshCover();
            } finally {
                applyingMetadata = false;
            }
            lookupStatus.setText(fromScan
                    ? "Livro identificado. Informe as páginas e escolha a capa que preferir."
                    : "Dados preenchidos. Informe as páginas do seu exemplar e corrija o que precisar.");
            if (info.cover.isEmpty()) {
                return;
            }
            final int generation = ++coverGeneration;
            setCoverBusy(true);
            lookupStatus.setText("Dados preenchidos. Buscando a capa desta edição…");
            automaticCoverRequest = bookCatalog.cover(
                info,
                new BookCatalog.Callback<Bitmap>() {
                    @Override
                    public void success(Bitmap bitmap) {
                        if (!active() || generation != coverGeneration) {
                            bitmap.recycle();
                            return;
                        }
                        File temporary = null;
                        try {
                            temporary = storeCover(bitmap);
                            // accept() calls stopAutomaticCover, which bumps the generation and
                            // clears the busy state; coverFromSuggestion is set after it because
                            // accept() resets the flag.
                            accept(temporary);
                            coverFromSuggestion = true;
                            lookupStatus.setText("Dados e capa preenchidos. Tudo continua editável antes de salvar.");
                        } catch (Exception error) {
                            if (temporary != null) {
                                temporary.delete();
                            }
                            setCoverBusy(false);
                            lookupStatus.setText("Dados preenchidos. Escolha uma capa na galeria se desejar.");
                        } finally {
                            bitmap.recycle();
                        }
                    }

                    @Override
                    public void failure() {
                        if (!active() || generation != coverGeneration) {
                            return;
                        }
                        setCoverBusy(false);
                        lookupStatus.setText("Dados preenchidos. A capa não respondeu; você pode escolher outra ou usar a galeria.");
                    }
                }
            );
        }

        /**
         * Only file names are stored; the constructor resolves them against the scanner folder.
         */
        JSONObject snapshot() {
            JSONObject value = new JSONObject();
            try {
                value.put("id", id);
                value.put("cover", selectedCover);
                value.put("coverFromSuggestion", coverFromSuggestion);
                value.put("title", title.getText().toString());
                value.put("author", author.getText().toString());
                value.put("total", total.getText().toString());
                value.put("category", category.getText().toString());
                value.put("scanPhoto", scannedPhoto == null ? "" : scannedPhoto.getName());
                value.put("cameraPhoto", cameraPhoto == null ? "" : cameraPhoto.getName());
                value.put("pendingScanUri", pendingScanUri);
                value.put("scanInputUri", scanInputUri);
                value.put("scanQuery", scanQuery);
                value.put("scanBarcode", scanBarcode);
            } catch (Exception ignored) {
            }
            return value;
        }

        /**
         * Uses a throwaway book to reach cover(); clearing the cache makes a new file or title
         * decode afresh.
         */
        void refreshCover() {
            LibraryDb.Book draft = new LibraryDb.Book();
            draft.id = "draft";
            draft.title = title.getText().toString();
            draft.cover = selectedCover;
            images.evictAll();
            preview.setImageBitmap(cover(draft));
        }

        /**
         * Makes a saved file the selected cover, deleting the previous unsaved selection first.
         */
        void accept(File saved) {
            stopAutomaticCover();
            discardDraft();
            selectedCover = saved.getName();
            coverFromSuggestion = false;
            refreshCover();
        }

        /**
         * Deletes the selected cover only when it is not the cover saved on the book.
         */
        void discardDraft() {
            LibraryDb.Book current = db.book(id);
            if (!selectedCover.isEmpty() && (current == null || !selectedCover.equals(current.cover)))
                new File(coverDir, selectedCover).delete();
        }

        /**
         * Stops lookups and deletes scan files and any unsaved cover; the updater may resume
         * afterwards.
         */
        void cancel() {
            stopLookups();
            deleteScanFiles();
            discardDraft();
            if (bookEditor == this) bookEditor = null;
            if (activityResumed && updater != null) handler.post(() -> updater.resume());
        }

        void show() {
            LinearLayout form = col();

            Button scanButton = button("Fotografar código de barras / ISBN", true, () -> scanSource());
            form.addView(scanButton, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(49)));
            gap(form, 10);
            form.addView(txt("Fotografe o código de barras na parte de trás do livro, incluindo o número ISBN abaixo das barras. A foto da capa continua disponível como alternativa.", 11, MUTED, false));
            cancelScan = button("Cancelar identificação", false, () -> {
                stopScan();
                lookupStatus.setText("Identificação cancelada. Os campos continuam editáveis.");
            });
            cancelScan.setVisibility(View.GONE);
            form.addView(cancelScan, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            gap(form, 17);

            labelInput(form, "Título ou ISBN", title);
            form.addView(lookupStatus);
            gap(form, 10);
            Button searchFromTitle = button("Buscar livro pelo nome ou ISBN", false, () -> {
                stopTitleSearch();
                hideKeyboard();
                searchTitles();
            });
            form.addView(searchFromTitle, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(45)));
            gap(form, 10);
            form.addView(button("Outras formas de buscar", false, () -> otherSearch()), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            gap(form, 12);
            form.addView(suggestionsBox);
            gap(form, 16);

            labelInput(form, "Autor (opcional)", author);
            labelInput(form, "Categoria", category);
            form.addView(categoryStatus);
            gap(form, 10);
            Button identifyCategory = button("Identificar categoria", false, () -> identifyCategory(true));
            form.addView(identifyCategory, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            gap(form, 17);
            labelInput(form, "Total de páginas (opcional)", total);
            form.addView(txt("Capa do livro", 12, INK, true));
            gap(form, 10);

            LinearLayout photoLine = row();
            // Fixed preview size from the constants declared after this class.
            photoLine.addView(preview, lp(d(PREVIEW_WIDTH_DP), d(PREVIEW_HEIGHT_DP)));
            LinearLayout photoActions = col();
            LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            actionsParams.leftMargin = d(13);
            photoLine.addView(photoActions, actionsParams);
            useScannedPhoto = button("Usar foto escaneada como capa", false, () -> guard(() -> {
                if (scannedPhoto == null || !scannedPhoto.isFile()) return;
                try { accept(saveCover(Uri.fromFile(scannedPhoto))); }
                catch (Exception e) { throw new IllegalStateException("Não foi possível usar essa foto como capa.", e); }
                say("Foto escolhida como capa. Salve o livro para confirmar.");
            }));
            useScannedPhoto.setVisibility(scannedPhoto == null || scanBarcode ? View.GONE : View.VISIBLE);
            photoActions.addView(useScannedPhoto, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            gap(photoActions, 7);
            photoActions.addView(button("Capas sugeridas", false, () -> {
                stopTitleSearch();
                suggestionsBox.removeAllViews();
                stopAutomaticCover();
                if (title.getText().toString().trim().isEmpty()) {
                    title.setError("Digite o título para buscar capas.");
                    title.requestFocus();
                    return;
                }
                suggestCovers(title.getText().toString().trim(), author.getText().toString().trim(),
                        file -> accept(file));
            }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            gap(photoActions, 7);
            photoActions.addView(button("Minha galeria", false, () -> {
                stopTitleSearch();
                suggestionsBox.removeAllViews();
                stopAutomaticCover();
                // Marks the gallery result as belonging to this editor rather than a saved book.
                pickBookId = EDITOR_PICK_TARGET;
                launchGallery();
            }), lp(LinearLayout.LayoutParams.MATCH_PARENT, d(44)));
            form.addView(photoLine);
            gap(form, 12);
            skipCover = button("Continuar sem esperar a capa", false, () -> {
                stopAutomaticCover();
                lookupStatus.setText("Você pode escolher a capa depois. Os dados continuam editáveis.");
            });
            skipCover.setVisibility(View.GONE);
            form.addView(skipCover, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(40)));
            gap(form, 10);
            form.addView(txt("A capa é opcional. As sugestões usam internet; seus resumos e notas não são enviados aos catálogos.", 11, MUTED, false));

            dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(id.isEmpty() ? "Adicionar livro" : "Editar livro")
                    .setView(dialogScroll(form))
                    .setNegativeButton("Cancelar", (d, which) -> cancel())
                    .setPositiveButton("Salvar livro", null)
                    .create();
            dialog.setOnCancelListener(d -> cancel());
            // The positive button is wired after showing so validation errors keep the dialog open.
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> guard(() -> {
                // Taps are ignored while a scan or cover fetch is running.
                if (coverBusy || scanning) return;
                if (title.getText().toString().trim().isEmpty()) {
                    title.setError("Digite o título do livro.");
                    return;
                }
                String typedCategory = category.getText().toString().trim();
                // Typed text that cleans to nothing is not accepted as a category.
                if (!typedCategory.isEmpty() && BookCategories.clean(typedCategory).isEmpty()) {
                    category.setError("Escolha uma categoria específica ou deixe para identificar depois.");
                    category.requestFocus();
                    return;
                }
                int requestedTotal = number(total);
                LibraryDb.Book book = id.isEmpty() ? new LibraryDb.Book() : db.book(id);
                if (book == null) throw new IllegalStateException("Este livro foi removido.");
                // The total must still include the saved bookmark, so page 150 with a total of 120
                // is rejected.
                if (requestedTotal > 0 && book.page > requestedTotal) {
                    total.setError("O total deve incluir a página " + book.page + " já marcada.");
                    return;
                }
                String oldCover = book.cover;
                book.title = title.getText().toString().trim();
                book.author = author.getText().toString().trim();
                book.category = BookCategories.clean(category.getText().toString());
                book.total = requestedTotal;
                book.cover = selectedCover;
                // New books go after the existing ones.
                if (id.isEmpty()) book.order = db.nextOrder();
                book.identification = "";
                db.save(book);
                // The old file is removed only after the save succeeded.
                if (!oldCover.isEmpty() && !oldCover.equals(selectedCover)) new File(coverDir, oldCover).delete();
                stopLookups();
                deleteScanFiles();
                images.evictAll();
                bookEditor = null;
                dialog.dismiss();
                showBook(book.id, "reading");
                say(id.isEmpty() ? "Livro adicionado à estante." : "Livro atualizado.");
            })));
            dialog.show();
            // A scan interrupted by recreation restarts; otherwise an existing book without a
            // category gets one looked up.
            if (!this.pendingScanUri.isEmpty()) {
                String pendingScanUri = this.pendingScanUri;
                handler.post(() -> readScan(Uri.parse(pendingScanUri)));
            } else if (!id.isEmpty() && BookCategories.clean(category.getText().toString()).isEmpty()) {
                handler.post(() -> identifyCategory(false));
            }
        }}
    /**
     * Stored in pickBookId so the gallery result goes to the open book editor.
     */
    static final String EDITOR_PICK_TARGET = "@editor";

    /**
     * Cover preview size in dp inside the book editor.
     */
    private static final float PREVIEW_WIDTH_DP = 68;

    private static final float PREVIEW_HEIGHT_DP = 98;

    // Places children in rows, wrapping to a new row when the available width runs out.
    private final class ButtonWrap extends ViewGroup {
        /**
         * Gap between items, both across a row and between rows.
         */
        private final int spacing = d(8);

        ButtonWrap() {
            super(MainActivity.this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Places children left to right and starts a new row when the next would pass the
            // usable width. With usable 300 px, widths 120, 120 and 90 and spacing 8, x goes 0 →
            // 128 → 256, and 256 + 90 > 300 wraps the third.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int usable = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            int x = 0, y = 0, rowHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                // Height is unbounded so each child reports its natural height.
                measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // x > 0 lets a child wider than the row sit alone on its row instead of wrapping
                // forever.
                if (x > 0 && x + childWidth > usable) {
                    y += rowHeight + spacing;
                    x = 0;
                    rowHeight = 0;
                }
                x += childWidth + spacing;
                rowHeight = Math.max(rowHeight, childHeight);
            }
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(getPaddingTop() + y + rowHeight + getPaddingBottom(), heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Repeats the measuring walk, so both must keep the same wrap rule; in right-to-left
            // layouts x counts from the right edge.
            int width = right - left;
            int usable = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            int x = 0, y = getPaddingTop(), rowHeight = 0;
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                if (x > 0 && x + childWidth > usable) {
                    y += rowHeight + spacing;
                    x = 0;
                    rowHeight = 0;
                }
                int childLeft = rtl ? width - getPaddingRight() - x - childWidth
                        : getPaddingLeft() + x;
                child.layout(childLeft, y, childLeft + childWidth, y + childHeight);
                x += childWidth + spacing;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }
    }

    // Three-column grid of a shelf's books. When editable, covers can be dragged to
    // reorder the shelf; the first three form the Top 3.
    private final class RankedBookGrid extends LinearLayout {
        /**
         * shown is what the grid displays; order is the shelf's full saved order, and ranks come
         * from it so each book keeps its real place.
         */
        final String shelfId;
        final ArrayList<LibraryDb.Book> shown;
        final boolean editable;
        final ArrayList<String> order = new ArrayList<>();
        final ArrayList<View> cells = new ArrayList<>();
        final GridLayout grid;
        final TextView hint;
        ScrollView scroll;
        String dragged = "";
        int highlighted = -1;
        boolean inside;
        float pointerX;
        float pointerY;
        /**
         * While dragging within 60 dp of the scroll view's top or bottom it scrolls 14 dp every 32
         * ms and re-highlights the target.
         */
        final Runnable scrollDrag = new Runnable() {
            public void run() {
                if (dragged.isEmpty() || !inside || scroll == null) return;
                Rect rect = new Rect();
                if (!scroll.getGlobalVisibleRect(rect)) return;
                int edge = d(60), speed = d(14), step = pointerY < rect.top + edge ? -speed
                        : pointerY > rect.bottom - edge ? speed : 0;
                if (step == 0) return;
                scroll.scrollBy(0, step);
                int[] gridLocation = new int[2];
                grid.getLocationOnScreen(gridLocation);
                highlight(nearest(pointerX - gridLocation[0], pointerY - gridLocation[1]));
                handler.postDelayed(this, 32);
            }
        };

        /**
         * Copies the list, loads the saved order, builds the cells and listens only for drags
         * started by this grid.
         */
        RankedBookGrid(String targetShelfId, ArrayList<LibraryDb.Book> books, boolean editableCollection) {
            super(MainActivity.this);
            setOrientation(VERTICAL);
            shelfId = targetShelfId;
            shown = new ArrayList<>(books);
            editable = editableCollection;
            for (LibraryDb.Book item : db.shelfBooks(shelfId)) order.add(item.id);
            hint = txt(editable
                            ? "Segure uma capa e arraste para a posição desejada. Os três primeiros formam o Top 3. A ordem é salva ao soltar."
                            : "Top 3 na ordem escolhida por você.", 12, MUTED, false);
            addView(hint); gap(this, 12);
            grid = new GridLayout(MainActivity.this); grid.setColumnCount(3);
            grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS); addView(grid, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); rebuild();
            grid.setOnDragListener((view, event) -> {
                // Ignores drags from elsewhere and any drag when not editable.
                if (event.getLocalState() != this || !editable) return false;
                switch (event.getAction()) {
                    // Accepts only a drag this grid started, recorded in dragged.
                    case DragEvent.ACTION_DRAG_STARTED: return !dragged.isEmpty();
                    case DragEvent.ACTION_DRAG_ENTERED: inside = true; return true;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        inside = true;
                        int[] location = new int[2]; grid.getLocationOnScreen(location);
                        // Screen coordinates are kept for the auto-scroll, which runs outside drag
                        // events.
                        pointerX = event.getX() + location[0]; pointerY = event.getY() + location[1];
                        highlight(nearest(event.getX(), event.getY()));
                        handler.removeCallbacks(scrollDrag); handler.post(scrollDrag);
                        return true;
                    case DragEvent.ACTION_DROP:
                        int position = nearest(event.getX(), event.getY());
                        // A drop with no cells does nothing.
                        if (position < 0) return false;
                        try { move(dragged, position); return true; } catch (Exception problem) { fail(problem); return false; }
                    case DragEvent.ACTION_DRAG_ENDED: finishDrag(); return true;
                    case DragEvent.ACTION_DRAG_EXITED: inside = false; handler.removeCallbacks(scrollDrag); highlight(-1); return true;
                }
                return true;
            });
        }

        void rebuild() {
            grid.removeAllViews(); cells.clear();
            // Width left after margins; cover height is half of it, clamped to 100–205 dp. At 1080
            // px and density 2.75: 1080 − 231 = 849, half is 424, within 275..564, so 424 px.
            int width = getResources().getDisplayMetrics().widthPixels - d(84);
            int coverHeight = Math.max(d(100), Math.min(d(205), width / 2));
            for (int index = 0; index < shown.size(); index++) {
                LibraryDb.Book item = shown.get(index);
                // Rank is the book's 1-based place in the saved order, or 0 if it is missing.
                int rank = order.indexOf(item.id) + 1; LinearLayout cell = col(); pad(cell, 7); card(cell, WHITE, LINE, 8);
                // Covers use a fixed height derived from the screen width.
                FrameLayout cover = new FrameLayout(MainActivity.this);
                cover.addView(coverView(item, 70, 100), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                cell.addView(cover, lp(LinearLayout.LayoutParams.MATCH_PARENT, coverHeight)); gap(cell, 7);
                if (rank <= 3 && rank > 0) cell.addView(rankBadge(rank), lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                else { TextView ordinal = txt(rank + "º", 10, MUTED, false); ordinal.setGravity(Gravity.CENTER);
                    cell.addView(ordinal, lp(LinearLayout.LayoutParams.MATCH_PARENT, d(29))); }
                gap(cell, 7); TextView title = heading(item.title, 14);
                title.setMinHeight(d(46)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
                cell.addView(title, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                TextView author = txt(item.author, 10, MUTED, false); author.setMinHeight(d(23));
                author.setMaxLines(1); author.setEllipsize(TextUtils.TruncateAt.END);
                cell.addView(author, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); cell.setContentDescription(rank + "º lugar: " + item.title + ", " + item.author
                        + (editable ? ". Segure para arrastar." : ""));
                cell.setFocusable(true);
                // Taps are ignored during a drag.
                cell.setOnClickListener(view -> { if (dragged.isEmpty()) guard(() -> showBook(item.id, "reading")); });
                cell.setOnLongClickListener(view -> {
                    if (!editable) { say("Toque em Organizar grade e Top 3 para mudar a ordem."); return true; }
                    AccessibilityManager accessibility = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
                    // With touch exploration on, dragging is replaced by a dialog that asks for
                    // the position.
                    if (accessibility != null && accessibility.isTouchExplorationEnabled()) { choosePosition(item); return true; }
                    dragged = item.id; gridDragging = true;
                    // Finds the ScrollView ancestor for auto-scroll.
                    for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                        if (parent instanceof ScrollView) { scroll = (ScrollView) parent; break; }
                    }
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // The grid itself is the local state that the drag listener checks; if the
                    // drag cannot start, the state is reset.
                    if (view.startDragAndDrop(null, new View.DragShadowBuilder(view), this, 0)) {
                        view.setAlpha(0.55f); view.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120).start();
                        view.setElevation(d(12));
                    } else finishDrag();
                    return true;
                });
                if (editable) cell.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.move_book_position,
                                "Mover para posição"));
                    }
                    @Override public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                        if (action == R.id.move_book_position) { choosePosition(item); return true; }
                        return super.performAccessibilityAction(host, action, arguments);
                    }
                });
                // Three columns: index / 3 is the row and index % 3 the column.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(index / 3),
                        GridLayout.spec(index % 3, 1f)); params.width = 0; params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.setMargins(d(3), d(3), d(3), d(9)); grid.addView(cell, params); cells.add(cell);
            }
        }

        /**
         * Asks for a 1-based position and moves the book there; an out-of-range number keeps the
         * dialog open.
         */
        void choosePosition(LibraryDb.Book item) {
            LinearLayout panel = col(); EditText field = input("De 1 a " + order.size(), true);
            field.setText(String.valueOf(order.indexOf(item.id) + 1)); labelInput(panel, "Nova posição", field);
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle("Posição de " + item.title)
                    .setView(dialogScroll(panel)).setNegativeButton("Cancelar", null).setPositiveButton("Mover", null).create();
            dialog.show(); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                try { int position = number(field); if (position < 1 || position > order.size()) { field.setError("Escolha de 1 a " + order.size() + "."); return; }
                    move(item.id, position - 1); dialog.dismiss(); } catch (Exception problem) { fail(problem); }
            });
        }

        /**
         * A point inside a cell gives that cell; otherwise the nearest center wins, and -1 only
         * when there are no cells.
         */
        int nearest(float x, float y) {
            int best = -1; double distance = Double.MAX_VALUE;
            for (int index = 0; index < cells.size(); index++) {
                View cell = cells.get(index); if (x >= cell.getLeft() && x <= cell.getRight()
                        && y >= cell.getTop() && y <= cell.getBottom()) return index;
                double d = Math.hypot(x - (cell.getLeft() + cell.getRight()) / 2f, y - (cell.getTop() + cell.getBottom()) / 2f);
                if (d < distance) { distance = d; best = index; }
            }
            return best;
        }

        /**
         * Restores the previous cell's card and marks the new one; -1 clears the highlight.
         */
        void highlight(int position) {
            if (highlighted >= 0 && highlighted < cells.size()) card(cells.get(highlighted), WHITE, LINE, 8);
            highlighted = position;
            if (position >= 0 && position < cells.size()) { GradientDrawable drop = shape(SELECTED, GREEN, 8);
                drop.setStroke(d(2), GREEN); cells.get(position).setBackground(drop);
                hint.setText("Solte para colocar em " + (position + 1) + "º lugar."); }
        }

        /**
         * Computes the new order, saves it, then reloads the shown books from the database so the
         * grid matches what was stored.
         */
        void move(String bookId, int position) {
            ArrayList<String> proposed = ShelfOrder.move(order, bookId, position);
            db.reorderShelf(shelfId, proposed); order.clear(); order.addAll(proposed);
            ArrayList<LibraryDb.Book> updatedBooks = db.shelfBooks(shelfId);
            shown.clear(); shown.addAll(updatedBooks);
            // Rebuild on the next frame, outside the drag event callback.
            post(() -> { if (isAttachedToWindow()) { highlighted = -1; rebuild();
                hint.setText("Ordem salva. Os três primeiros formam seu Top 3." + (db.shelf(shelfId) != null
                        && db.shelf(shelfId).isPublic() ? " Enviando ao perfil quando houver conexão." : ""));
                announceForAccessibility("Livro movido para " + (position + 1) + "º lugar. Ordem salva."); } });
        }

        /**
         * Resets drag state and cell appearance; clearing gridDragging lets deferred refreshes and
         * the updater run again.
         */
        void finishDrag() {
            handler.removeCallbacks(scrollDrag); inside = false; dragged = ""; gridDragging = false;
            highlight(-1);
            for (View cell : cells) { cell.setAlpha(1f);
                cell.animate().scaleX(1f).scaleY(1f).setDuration(120).start(); cell.setElevation(d(1)); }
            hint.setText("Segure uma capa para organizar. A ordem é salva ao soltar.");
        }

        /**
         * A grid removed mid-drag resets the shared gridDragging flag, which would otherwise keep
         * blocking shelf refreshes and the updater.
         */
        @Override protected void onDetachedFromWindow() {
            if (!dragged.isEmpty()) finishDrag(); handler.removeCallbacks(scrollDrag);
            super.onDetachedFromWindow();
        }
    }}
