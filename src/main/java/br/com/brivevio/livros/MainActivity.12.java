package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;

public final class MainActivity extends Activity {
    /**
     * Stored in pickBookId in place of a book id when the gallery pick is meant for the open
     * editor.
     */
    static final String EDITOR_PICK_TARGET = "@editor";

    private static final float PREVIEW_WIDTH_DP = 68;

    private static final float PREVIEW_HEIGHT_DP = 98;

    private BookEditor bookEditor;
    private File coverDir;
    private LibraryDb db;
    private AppUpdater updater;
    private String pickBookId = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean activityResumed = false;
    /**
     * The cache budget is 16 MiB counted in bitmap bytes, because sizeOf returns getByteCount
     * rather than the default of one per entry.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final class BookEditor {
        final String id;
        final EditText title;
        final EditText author;
        final EditText total;
        final AutoCompleteTextView category;
        final TextView categoryStatus;
        final ImageView preview;
        final TextView lookupStatus;
        final LinearLayout suggestionsBox;
        String pendingScanUri;
        AlertDialog dialog;
        String selectedCover;
        boolean coverFromSuggestion = false;
        boolean coverBusy = false;
        File scannedPhoto;
        boolean scanBarcode;
        boolean scanning;
        Button useScannedPhoto;
        Button cancelScan;
        Button skipCover;

        BookEditor(String bookId, String initialTitle, String initialCover, String pendingUri) {
            id = bookId;
            selectedCover = initialCover;
            pendingScanUri = pendingUri;

            title = new EditText(MainActivity.this);
            title.setSingleLine(true);
            title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            title.setText(initialTitle);

            author = new EditText(MainActivity.this);
            author.setSingleLine(true);
            author.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            category = new AutoCompleteTextView(MainActivity.this);
            category.setSingleLine(true);
            category.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            categoryStatus = txt("Use uma ou mais categorias específicas: ficção, gêneros ou temas do conteúdo.", 12, -10787239, false);

            total = new EditText(MainActivity.this);
            total.setSingleLine(true);
            total.setInputType(InputType.TYPE_CLASS_NUMBER);

            preview = new ImageView(MainActivity.this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);

            lookupStatus = txt("", 12, -10787239, false);
            lookupStatus.setVisibility(View.GONE);

            suggestionsBox = col();

        }

        void refreshCover() {
            LibraryDb.Book draft = new LibraryDb.Book();
            draft.id = "draft";
            draft.title = title.getText().toString();
            draft.cover = selectedCover;
            // Every draft shares the id "draft", so the whole cache is cleared first. This way no
            // earlier bitmap can stand in for the current title and selected cover.
            images.evictAll();
            preview.setImageBitmap(cover(draft));
        }

        void accept(File saved) {
            stopAutomaticCover();
            // The previous draft file is discarded before selectedCover is replaced; otherwise it
            // would be left orphaned in coverDir.
            discardDraft();
            selectedCover = saved.getName();
            coverFromSuggestion = false;
            refreshCover();
        }

        void discardDraft() {
            LibraryDb.Book current = db.book(id);
            // Deletes the selected file only if the stored book does not use it. An empty name
            // means no cover. If the book no longer exists, the file is always deleted.
            // selectedCover must never be null.
            if (!selectedCover.isEmpty() && (current == null || !selectedCover.equals(current.cover)))
                new File(coverDir, selectedCover).delete();
        }

        void cancel() {
            stopLookups();
            deleteScanFiles();
            discardDraft();
            // Only clears the field if it still points at this editor, so a newer editor opened
            // meanwhile is kept.
            if (bookEditor == this) bookEditor = null;
            if (activityResumed && updater != null) handler.post(() -> updater.resume());
        }

        void show() {
            LinearLayout form = col();

            Button scanButton = button("Fotografar código de barras / ISBN", true, () -> scanSource());
            form.addView(scanButton, lp(-1, d(49)));
            gap(form, 10);
            form.addView(txt("Fotografe o código de barras na parte de trás do livro, incluindo o número ISBN abaixo das barras. A foto da capa continua disponível como alternativa.", 11, -10787239, false));
            cancelScan = button("Cancelar identificação", false, () -> {
                stopScan();
                lookupStatus.setText("Identificação cancelada. Os campos continuam editáveis.");
            });
            cancelScan.setVisibility(View.GONE);
            form.addView(cancelScan, lp(-1, d(44)));
            gap(form, 17);

            labelInput(form, "Título ou ISBN", title);
            form.addView(lookupStatus);
            gap(form, 10);
            Button searchFromTitle = button("Buscar livro pelo nome ou ISBN", false, () -> {
                stopTitleSearch();
                hideKeyboard();
                searchTitles();
            });
            form.addView(searchFromTitle, lp(-1, d(45)));
            gap(form, 10);
            form.addView(button("Outras formas de buscar", false, () -> otherSearch()), lp(-1, -2));
            gap(form, 12);
            form.addView(suggestionsBox);
            gap(form, 16);

            labelInput(form, "Autor (opcional)", author);
            labelInput(form, "Categoria", category);
            form.addView(categoryStatus);
            gap(form, 10);
            Button identifyCategory = button("Identificar categoria", false, () -> identifyCategory(true));
            form.addView(identifyCategory, lp(-1, d(44)));
            gap(form, 17);
            labelInput(form, "Total de páginas (opcional)", total);
            form.addView(txt("Capa do livro", 12, -14734042, true));
            gap(form, 10);

            LinearLayout photoLine = row();
            photoLine.addView(preview, lp(d(PREVIEW_WIDTH_DP), d(PREVIEW_HEIGHT_DP)));
            LinearLayout photoActions = col();
            LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(0, -2, 1);
            actionsParams.leftMargin = d(13);
            photoLine.addView(photoActions, actionsParams);
            useScannedPhoto = button("Usar foto escaneada como capa", false, () -> guard(() -> {
                if (scannedPhoto == null || !scannedPhoto.isFile()) return;
                try { accept(saveCover(Uri.fromFile(scannedPhoto))); }
                catch (Exception e) { throw new IllegalStateException("Não foi possível usar essa foto como capa.", e); }
                say("Foto escolhida como capa. Salve o livro para confirmar.");
            }));
            // The scanned photo is offered as a cover only when one exists and the scan was not a
            // barcode scan.
            useScannedPhoto.setVisibility(scannedPhoto == null || scanBarcode ? View.GONE : View.VISIBLE);
            photoActions.addView(useScannedPhoto, lp(-1, -2));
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
            }), lp(-1, d(44)));
            gap(photoActions, 7);
            photoActions.addView(button("Minha galeria", false, () -> {
                stopTitleSearch();
                suggestionsBox.removeAllViews();
                stopAutomaticCover();
                // Marks the gallery result as belonging to this editor rather than to a book on
                // the shelf.
                pickBookId = EDITOR_PICK_TARGET;
                launchGallery();
            }), lp(-1, d(44)));
            form.addView(photoLine);
            gap(form, 12);
            skipCover = button("Continuar sem esperar a capa", false, () -> {
                stopAutomaticCover();
                lookupStatus.setText("Você pode escolher a capa depois. Os dados continuam editáveis.");
            });
            skipCover.setVisibility(View.GONE);
            form.addView(skipCover, lp(-1, d(40)));
            gap(form, 10);
            form.addView(txt("A capa é opcional. As sugestões usam internet; seus resumos e notas não são enviados aos catálogos.", 11, -10787239, false));

            dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(id.isEmpty() ? "Adicionar livro" : "Editar livro")
                    .setView(dialogScroll(form))
                    .setNegativeButton("Cancelar", (d, which) -> cancel())
                    .setPositiveButton("Salvar livro", null)
                    .create();
            dialog.setOnCancelListener(d -> cancel());
            // The positive button is wired after showing so validation errors keep the dialog open.
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> guard(() -> {
                // Saving is ignored while a cover download or a scan is still running.
                if (coverBusy || scanning) return;
                if (title.getText().toString().trim().isEmpty()) {
                    title.setError("Digite o título do livro.");
                    return;
                }
                String typedCategory = category.getText().toString().trim();
                // Typed text that cleans to no category is rejected, while an empty field is
                // allowed.
                if (!typedCategory.isEmpty() && BookCategories.clean(typedCategory).isEmpty()) {
                    category.setError("Escolha uma categoria específica ou deixe para identificar depois.");
                    category.requestFocus();
                    return;
                }
                int requestedTotal = number(total);
                // An existing book is reloaded so that fields not edited here, such as page and
                // order, are kept. A null result means the book was removed while the dialog was
                // open.
                LibraryDb.Book book = id.isEmpty() ? new LibraryDb.Book() : db.book(id);
                if (book == null) throw new IllegalStateException("Este livro foi removido.");
                // A total of 0 means no total is set. Otherwise the total may not fall below the
                // page already marked: with page 120, a total of 100 is rejected.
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
                if (id.isEmpty()) book.order = db.nextOrder();
                book.identification = "";
                db.save(book);
                // The old cover file is removed only after db.save returns, so a failing save
                // leaves the previous cover in place. oldCover must not be null.
                if (!oldCover.isEmpty() && !oldCover.equals(selectedCover)) new File(coverDir, oldCover).delete();
                stopLookups();
                deleteScanFiles();
                images.evictAll();
                // bookEditor is cleared and the dialog dismissed without calling cancel(). The
                // selected cover now belongs to the saved book, and discardDraft must not delete
                // it.
                bookEditor = null;
                dialog.dismiss();
                showBook(book.id, "reading");
                say(id.isEmpty() ? "Livro adicionado à estante." : "Livro atualizado.");
            })));
            dialog.show();
            // The pending scan or the automatic category lookup is posted to run after the dialog
            // is shown. pendingScanUri must be non-null, and empty means none. Category
            // identification starts automatically only for existing books whose category cleans to
            // empty.
            if (!this.pendingScanUri.isEmpty()) {
                String pendingScanUri = this.pendingScanUri;
                handler.post(() -> readScan(Uri.parse(pendingScanUri)));
            } else if (!id.isEmpty() && BookCategories.clean(category.getText().toString()).isEmpty()) {
                handler.post(() -> identifyCategory(false));
            }
        }

    }

    // Button that never shrinks below its text size and keeps the longest word on one line.
    private final class BrandButton extends Button {
        BrandButton() {
            super(MainActivity.this);
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            // Fixed heights become WRAP_CONTENT. Fixed widths grow to fit the longest word plus
            // the compound padding and 8dp. MATCH_PARENT (-1) and WRAP_CONTENT (-2) widths are
            // left as they are.
            if (params.height > 0) params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (params.width > 0 && getText() != null && getText().length() > 1) {
                float longestWord = 0;
                for (String word : getText().toString().split("\\s+"))
                    longestWord = Math.max(longestWord, getPaint().measureText(word));
                // Example: a longest word of 93.2px gives 94 plus both paddings plus d(8), and
                // this replaces params.width only if it is larger.
                params.width = Math.max(params.width, (int) Math.ceil(longestWord)
                        + getCompoundPaddingLeft() + getCompoundPaddingRight() + d(8));
            }
            super.setLayoutParams(params);
        }

        @Override
        public void setTextSize(float size) {
            // Sizes are in sp, with a floor of 14sp.
            super.setTextSize(Math.max(14, size));
        }
    }

    // Places children in rows, wrapping to a new row when the available width runs out.
    private final class ButtonWrap extends ViewGroup {
        private final int spacing = d(8);

        ButtonWrap() {
            super(MainActivity.this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int usable = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            int x = 0, y = 0, rowHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // The x > 0 test keeps a child wider than the usable width alone on its own row
                // instead of wrapping before it. This check must stay identical to the one in
                // onLayout, or measured height and laid-out rows disagree.
                if (x > 0 && x + childWidth > usable) {
                    y += rowHeight + spacing;
                    x = 0;
                    rowHeight = 0;
                }
                // x carries a trailing spacing. With a usable width of 300, children 120 wide and
                // 8 spacing, x goes 0, 128, 256, and the third child wraps because 256 + 120 >
                // 300.
                x += childWidth + spacing;
                rowHeight = Math.max(rowHeight, childHeight);
            }
            // The width always takes the full spec size. The height is the last row's top plus its
            // height, inside the vertical padding.
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(getPaddingTop() + y + rowHeight + getPaddingBottom(), heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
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
                // In RTL, rows fill from the right edge inward, with x measured from the right
                // padding.
                int childLeft = rtl ? width - getPaddingRight() - x - childWidth
                        : getPaddingLeft() + x;
                child.layout(childLeft, y, childLeft + childWidth, y + childHeight);
                x += childWidth + spacing;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }
    }
}
