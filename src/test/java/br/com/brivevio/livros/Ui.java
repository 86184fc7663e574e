package br.com.brivevio.livros;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives MainActivity as a user does: finds views by their text, clicks, types, waits. */
final class Ui {
    /** The activities that the running test started, for {@link #finishAll}. */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    final ActivityController<MainActivity> controller;
    MainActivity activity;

    private Ui(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Ui start() {
        return start(null);
    }

    static Ui start(Intent intent) {
        Ui ui = new Ui(Robolectric.buildActivity(MainActivity.class, intent).setup());
        started.add(ui.controller);
        // A resumed activity on a device has the window focus; Robolectric gives it on request.
        ui.controller.windowFocusChanged(true);
        ui.idle();
        return ui;
    }

    /**
     * Pauses, stops and destroys every activity the test started, as a device does, so that the
     * app's clients close and their late answers are dropped instead of reaching the next test.
     * Each test class calls it after each test.
     */
    static void finishAll() {
        List<ActivityController<MainActivity>> ending = new ArrayList<>(started);
        started.clear();
        for (ActivityController<MainActivity> controller : ending) controller.close();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void later(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Lets background work finish and post back, up to 20 s. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; toast: " + toast() + "; screen: " + texts());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Until the text is on screen or is the latest toast. */
    void untilShown(String text) {
        until(() -> find(text) != null || text.equals(toast()));
    }

    /** Lets real time pass while the main looper keeps running. */
    void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity's window and every dialog still showing, topmost first. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    AlertDialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && dialogs.get(i) instanceof AlertDialog) return (AlertDialog) dialogs.get(i);
        return null;
    }

    static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    List<View> views() {
        List<View> all = new ArrayList<>();
        for (View root : roots()) collect(root, all);
        return all;
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : views())
            if (view instanceof TextView && !(view instanceof EditText)) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    boolean shows(String part) {
        for (String text : texts()) if (text.contains(part)) return true;
        return false;
    }

    TextView find(String text) {
        for (View view : views())
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        return null;
    }

    private static boolean reacts(View view) {
        return view.hasOnClickListeners() || view instanceof android.widget.CompoundButton;
    }

    /** Clicks the view showing the text, or its nearest ancestor that reacts to clicks. */
    void click(String text) {
        click(text, 0);
    }

    /** The same, for the index-th place (from 0) that shows the text. */
    void click(String text, int index) {
        View target = null;
        for (View view : views()) {
            if (!(view instanceof TextView) || !text.contentEquals(((TextView) view).getText())) continue;
            View candidate = view;
            while (!reacts(candidate) && candidate.getParent() instanceof View) candidate = (View) candidate.getParent();
            if (reacts(candidate) && index-- == 0) {
                target = candidate;
                break;
            }
        }
        if (target == null) throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        ShadowToast.reset();
        target.performClick();
        idle();
    }

    /** Clicks the view whose content description starts with the given text. */
    void clickDescribed(String description) {
        for (View view : views())
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(description)) {
                ShadowToast.reset();
                view.performClick();
                idle();
                return;
            }
        throw new AssertionError("nothing described as " + description);
    }

    /** The field whose hint is the given text. */
    EditText field(String hint) {
        for (View view : views())
            if (view instanceof EditText && ((EditText) view).getHint() != null
                    && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        throw new AssertionError("no field \"" + hint + "\"");
    }

    void type(String hint, String text) {
        field(hint).setText(text);
        idle();
    }

    void item(String label) {
        AlertDialog dialog = dialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                ShadowToast.reset();
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no item " + label);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    void back() {
        activity.onBackPressed();
        idle();
    }

    void recreate() {
        controller.recreate();
        controller.windowFocusChanged(true);
        activity = controller.get();
        idle();
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next activity started with the given action, waiting for it; others are passed over. */
    Intent nextStarted(String action) {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
                if (action.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** Answers the last activity started for a result, as the other app would. */
    Intent answer(int code, Intent data) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next == null) throw new AssertionError("nothing started for a result");
        ShadowToast.reset();
        shadowOf(activity).receiveResult(next.intent, code, data);
        idle();
        return next.intent;
    }

    private LibraryDb db;

    LibraryDb db() {
        if (db == null) db = new LibraryDb(activity.getApplicationContext());
        return db;
    }

    /** Stores a small JPEG as the book's cover file and adds a note to it; returns the cover file. */
    java.io.File coverAndNote(LibraryDb.Book book, String noteText) throws Exception {
        java.io.File cover = new java.io.File(new java.io.File(activity.getFilesDir(), "covers"), "cover-" + book.id + ".jpg");
        java.nio.file.Files.write(cover.toPath(), android.util.Base64.decode(
                LocalLibraryTest.jpegData().substring("data:image/jpeg;base64,".length()), android.util.Base64.DEFAULT));
        LibraryDb.Book saved = db().book(book.id);
        saved.cover = cover.getName();
        db().save(saved);
        LibraryDb.Note note = new LibraryDb.Note();
        note.bookId = book.id;
        note.text = noteText;
        db().saveNote(note);
        return cover;
    }

    LibraryDb.Book addBook(String title, String author, int total) {
        click("＋");
        type("Nome do livro", title);
        type("Quem escreveu?", author);
        if (total > 0) type("Total de páginas", String.valueOf(total));
        click("Salvar livro");
        back();
        for (LibraryDb.Book book : db().books(0)) if (book.title.equals(title)) return book;
        throw new AssertionError("not saved: " + texts());
    }
}
