package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;

public final class MainActivity extends Activity {
    private LibraryDb db;
    private LinearLayout list;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean gridDragging;

    // Three-column grid of a shelf's books. When editable, covers can be dragged to
    // reorder the shelf; the first three form the Top 3.
    private final class RankedBookGrid extends LinearLayout {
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
         * Auto-scrolls the enclosing ScrollView while a drag hovers within d(60) of its top or
         * bottom edge, moving d(14) and reposting every 32 ms. It stops by itself once the drag
         * ends, the pointer leaves the grid, no ScrollView was found, or the pointer is away from
         * both edges.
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
                // Scrolling moves the grid under a still pointer, so the stored screen point is
                // converted back to grid-local coordinates to re-pick the target cell.
                highlight(nearest(pointerX - gridLocation[0], pointerY - gridLocation[1]));
                handler.postDelayed(this, 32);
            }
        };

        RankedBookGrid(String targetShelfId, ArrayList<LibraryDb.Book> books, boolean editableCollection) {
            super(MainActivity.this);
            setOrientation(VERTICAL);
            shelfId = targetShelfId;
            shown = new ArrayList<>(books);
            editable = editableCollection;
            for (LibraryDb.Book item : db.shelfBooks(shelfId)) order.add(item.id);
            hint = txt(editable
                            ? "Segure uma capa e arraste para a posição desejada. Os três primeiros formam o Top 3. A ordem é salva ao soltar."
                            : "Top 3 na ordem escolhida por você.", 12, -10787239, false);
            addView(hint); gap(this, 12);
            grid = new GridLayout(MainActivity.this); grid.setColumnCount(3);
            grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS); addView(grid, lp(-1, -2)); rebuild();
            grid.setOnDragListener((view, event) -> {
                // The local state passed to startDragAndDrop is this grid, so drags from any other
                // source or grid are refused.
                if (event.getLocalState() != this || !editable) return false;
                switch (event.getAction()) {
                    // Returning false here means this grid receives no further events for this
                    // drag.
                    case DragEvent.ACTION_DRAG_STARTED: return !dragged.isEmpty();
                    case DragEvent.ACTION_DRAG_ENTERED: inside = true; return true;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        inside = true;
                        int[] location = new int[2]; grid.getLocationOnScreen(location);
                        // Screen coordinates are kept because scrollDrag runs later, after the
                        // grid may have moved on screen.
                        pointerX = event.getX() + location[0]; pointerY = event.getY() + location[1];
                        highlight(nearest(event.getX(), event.getY()));
                        // Removing before posting keeps at most one pending scroll callback,
                        // however many location events arrive.
                        handler.removeCallbacks(scrollDrag); handler.post(scrollDrag);
                        return true;
                    case DragEvent.ACTION_DROP:
                        int position = nearest(event.getX(), event.getY());
                        if (position < 0) return false;
                        try { move(dragged, position); return true; } catch (Exception problem) { fail(problem); return false; }
                    // DRAG_ENDED arrives whether or not the drop succeeded, so all drag state is
                    // reset here.
                    case DragEvent.ACTION_DRAG_ENDED: finishDrag(); return true;
                    case DragEvent.ACTION_DRAG_EXITED: inside = false; handler.removeCallbacks(scrollDrag); highlight(-1); return true;
                }
                return true;
            });
        }

        void rebuild() {
            grid.removeAllViews(); cells.clear();
            int width = getResources().getDisplayMetrics().widthPixels - d(84);
            // Half of the width left after subtracting d(84), clamped between d(100) and d(205).
            int coverHeight = Math.max(d(100), Math.min(d(205), width / 2));
            for (int index = 0; index < shown.size(); index++) {
                LibraryDb.Book item = shown.get(index);
                // Rank is the book's 1-based place in the full shelf order. It is 0 if the id is
                // missing from order. Only ranks 1 to 3 get a badge.
                int rank = order.indexOf(item.id) + 1; LinearLayout cell = col(); pad(cell, 7); card(cell, -263, -2103849, 8);
                // Covers use a fixed height derived from the screen width.
                FrameLayout cover = new FrameLayout(MainActivity.this);
                cover.addView(coverView(item, 70, 100), new FrameLayout.LayoutParams(-1, -1));
                cell.addView(cover, lp(-1, coverHeight)); gap(cell, 7);
                if (rank <= 3 && rank > 0) cell.addView(rankBadge(rank), lp(-1, -2));
                else { TextView ordinal = txt(rank + "º", 10, -10787239, false); ordinal.setGravity(Gravity.CENTER);
                    cell.addView(ordinal, lp(-1, d(29))); }
                gap(cell, 7); TextView title = heading(item.title, 14);
                title.setMinHeight(d(46)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
                cell.addView(title, lp(-1, -2));
                TextView author = txt(item.author, 10, -10787239, false); author.setMinHeight(d(23));
                author.setMaxLines(1); author.setEllipsize(TextUtils.TruncateAt.END);
                cell.addView(author, lp(-1, -2)); cell.setContentDescription(rank + "º lugar: " + item.title + ", " + item.author
                        + (editable ? ". Segure para arrastar." : ""));
                cell.setFocusable(true);
                // Taps are ignored while a drag is in progress.
                cell.setOnClickListener(view -> { if (dragged.isEmpty()) guard(() -> showBook(item.id, "reading")); });
                cell.setOnLongClickListener(view -> {
                    if (!editable) { say("Toque em Organizar grade e Top 3 para mudar a ordem."); return true; }
                    AccessibilityManager accessibility = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
                    // With touch exploration on, a numeric position dialog is offered instead of a
                    // drag.
                    if (accessibility != null && accessibility.isTouchExplorationEnabled()) { choosePosition(item); return true; }
                    dragged = item.id; gridDragging = true;
                    // Uses the nearest ScrollView ancestor. If there is none, scroll stays null
                    // and auto-scroll does nothing.
                    for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                        if (parent instanceof ScrollView) { scroll = (ScrollView) parent; break; }
                    }
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // If the drag cannot start, reset at once, because no DRAG_ENDED will follow.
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
                // Index 4 lands in row 1, column 1. Width 0 with weight 1 makes the three columns
                // share the width equally.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(index / 3),
                        GridLayout.spec(index % 3, 1f)); params.width = 0; params.height = -2;
                params.setMargins(d(3), d(3), d(3), d(9)); grid.addView(cell, params); cells.add(cell);
            }
        }

        void choosePosition(LibraryDb.Book item) {
            LinearLayout panel = col(); EditText field = input("De 1 a " + order.size(), true);
            field.setText(String.valueOf(order.indexOf(item.id) + 1)); labelInput(panel, "Nova posição", field);
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle("Posição de " + item.title)
                    .setView(dialogScroll(panel)).setNegativeButton("Cancelar", null).setPositiveButton("Mover", null).create();
            // The listener is attached after show() so that invalid input keeps the dialog open.
            // The builder's own positive handler would dismiss it.
            dialog.show(); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                // The field is 1-based while move takes a 0-based position. For example, entering
                // 1 moves the book to index 0.
                try { int position = number(field); if (position < 1 || position > order.size()) { field.setError("Escolha de 1 a " + order.size() + "."); return; }
                    move(item.id, position - 1); dialog.dismiss(); } catch (Exception problem) { fail(problem); }
            });
        }

        /**
         * Coordinates are grid-local. Returns the cell containing the point, otherwise the cell
         * with the closest centre. Returns -1 only when there are no cells.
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

        void highlight(int position) {
            // Restores the previous cell's normal card before marking the new one. A position of
            // -1 only clears the highlight.
            if (highlighted >= 0 && highlighted < cells.size()) card(cells.get(highlighted), -263, -2103849, 8);
            highlighted = position;
            if (position >= 0 && position < cells.size()) { GradientDrawable drop = shape(-3152948, -14595268, 8);
                drop.setStroke(d(2), -14595268); cells.get(position).setBackground(drop);
                hint.setText("Solte para colocar em " + (position + 1) + "º lugar."); }
        }

        /**
         * Saves to the database before touching the in-memory order. If reorderShelf throws, order
         * and shown stay as they were and the caller reports the error.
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

        void finishDrag() {
            handler.removeCallbacks(scrollDrag); inside = false; dragged = ""; gridDragging = false;
            highlight(-1);
            for (View cell : cells) { cell.setAlpha(1f);
                cell.animate().scaleX(1f).scaleY(1f).setDuration(120).start(); cell.setElevation(d(1)); }
            hint.setText("Segure uma capa para organizar. A ordem é salva ao soltar.");
        }

        @Override protected void onDetachedFromWindow() {
            // A grid detached mid-drag still resets the activity-wide gridDragging flag and stops
            // the scroll callback, which would otherwise keep reposting on the main handler.
            if (!dragged.isEmpty()) finishDrag(); handler.removeCallbacks(scrollDrag);
            super.onDetachedFromWindow();
        }
    }
}
