package br.com.brivevio.livros;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Future;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private LinearLayout list;
    private CoverScanner coverScanner;
    private BookCatalog bookCatalog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final class BookEditor {
        final String id;
        final EditText title;
        final EditText author;
        final EditText total;
        final Runnable searchAfterTyping;
        final AutoCompleteTextView category;
        final TextView categoryStatus;
        boolean candidatesFromScan = false;
        final TextView lookupStatus;
        final LinearLayout suggestionsBox;
        final ArrayList<BookCatalog.Info> suggestions = new ArrayList<>();
        Future<?> titleRequest;
        int titleGeneration = 0;
        int coverGeneration = 0;
        int categoryGeneration = 0;
        Future<?> categoryRequest;
        Future<?> scanRead;
        Future<?> scanLookup;
        Future<?> automaticCoverRequest;
        int scanGeneration = 0;
        String pendingScanUri;
        String selectedCover;
        String scanQuery;
        File scannedPhoto;
        File cameraPhoto;
        String scanInputUri;
        boolean applyingMetadata = false;
        boolean coverFromSuggestion = false;
        boolean scanning = false;
        boolean coverBusy = false;
        boolean scanBarcode;
        Button cancelScan;
        Button skipCover;
        Button useScannedPhoto;
        AlertDialog dialog;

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
                        // Both fields empty still leaves the joining space, which trims to length
                        // 0.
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
                        12, Color.rgb(91, 102, 89), false));
                    final AlertDialog searchDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(authorSearch ? "Buscar por autor" : "Buscar edição pelo ISBN")
                        .setView(dialogScroll(layout))
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Buscar", null)
                        .create();
                    // The click listener is attached on show, replacing the builder's default. A
                    // failed check then leaves the dialog open, which a builder button would not
                    // do.
                    searchDialog.setOnShowListener(shownInterface -> searchDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(view -> {
                            String typed = text.getText().toString().trim();
                            // An author needs at least 2 characters. An ISBN is normalized first
                            // and then checked, so hyphens are accepted.
                            if (authorSearch ? typed.length() < 2 : !CoverText.validIsbn(CatalogQuery.isbn(typed))) {
                                text.setError(authorSearch
                                    ? "Digite o nome do autor."
                                    : "Confira todos os dígitos do ISBN.");
                                return;
                            }
                            searchDialog.dismiss();
                            // The ISBN search sends the normalized digits through the "title" mode
                            // with an empty second term.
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

        void showBookSuggestions(
            ArrayList<BookCatalog.Info> found,
            boolean fromScan
        ) {
            suggestions.clear();
            suggestions.addAll(found);
            // Recorded so a later choice from these cards keeps its scan origin.
            candidatesFromScan = fromScan;
            suggestionsBox.removeAllViews();
            // At most 8 cards are drawn, but the full list stays in suggestions.
            int shown = Math.min(8, found.size());
            for (int i = 0; i < shown; i++) {
                BookCatalog.Info info = found.get(i);
                LinearLayout box = col();
                pad(box, 13);
                card(box, Color.rgb(255, 254, 249), Color.rgb(223, 229, 215), 8);
                box.addView(txt(info.title, 14, Color.rgb(31, 45, 38), true));
                gap(box, 6);
                box.addView(txt(info.detail(), 11, Color.rgb(91, 102, 89), false));
                gap(box, 9);
                Button choose = button("Usar este livro", false, () -> choose(info, fromScan));
                box.addView(choose, lp(-1, d(44)));
                suggestionsBox.addView(box);
                gap(suggestionsBox, 9);
            }
        }

        void stopTitleSearch() {
            // The generation is bumped before cancelling. A response already on its way then fails
            // its generation check even if the cancel does not stop it.
            titleGeneration++;
            handler.removeCallbacks(searchAfterTyping);
            if (titleRequest != null) {
                titleRequest.cancel(true);
                titleRequest = null;
                // The hint only appears when a request was actually running.
                lookupStatus.setText("Você pode corrigir os dados e preencher os campos à mão.");
            }
        }

        void updateScanButton() {
            if (cancelScan != null) {
                cancelScan.setVisibility(scanning ? View.VISIBLE : View.GONE);
            }
            if (dialog != null && dialog.isShowing()) {
                Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The save button is disabled while scanning or fetching a cover. Both here and in
                // setCoverBusy the label gives scanning priority, so the two must stay in step.
                save.setEnabled(!scanning && !coverBusy);
                save.setText(scanning
                        ? "Identificando livro…"
                        : coverBusy ? "Buscando capa…" : "Salvar livro");
            }
        }

        void stopScan() {
            // Clearing pendingScanUri means a later snapshot records no scan waiting to be read.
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

        void deleteScanFiles() {
            if (scannedPhoto != null) {
                scannedPhoto.delete();
            }
            if (cameraPhoto != null) {
                cameraPhoto.delete();
            }
            // scanInputUri must be non-null here. Releasing throws when no persisted grant exists
            // for the URI, and that case is ignored.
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
                    // Options 0 and 1 read a barcode, options 2 and 3 a cover. Options 1 and 3
                    // pick from the gallery.
                    scanBarcode = which < 2;
                    // Scan state is cleared before either path, so a result from an earlier scan
                    // cannot land after the new source is chosen.
                    if (which == 1 || which == 3) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, 105);
                        return;
                    }
                    // Only one capture file is kept at a time; an earlier unused one is removed.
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
                    Uri uri = FileProvider.getUriForFile(
                        MainActivity.this,
                        getPackageName() + ".files",
                        cameraPhoto
                    );
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    // The URI is attached as ClipData so the read/write grant flags reach the
                    // camera app that writes into EXTRA_OUTPUT.
                    camera.setClipData(ClipData.newRawUri("Foto para identificar livro", uri));
                    camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        startActivityForResult(camera, 106);
                    } catch (ActivityNotFoundException error) {
                        // No camera app: the empty capture file is removed and the editor falls
                        // back to the gallery.
                        cameraPhoto.delete();
                        cameraPhoto = null;
                        say("Não há câmera disponível. Escolha uma foto da galeria.");
                    }
                }))
                .setNegativeButton("Cancelar", null)
                .show();
        }

        void readScan(Uri uri) {
            if (!active()) {
                return;
            }
            stopTitleSearch();
            stopCategorySearch();
            stopAutomaticCover();
            stopScan();
            pendingScanUri = uri.toString();
            // A file URI never replaces an existing input URI. A content URI always does, because
            // its persistable read grant is the one deleteScanFiles must release later.
            if (scanInputUri.isEmpty() || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                scanInputUri = pendingScanUri;
            }
            // Taken after stopScan has already incremented the counter, so every earlier callback
            // sees a different generation.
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
                    // Another scan, or a stop, has advanced scanGeneration since this read began.
                    // Nothing else holds this photo, so it is deleted here and not leaked.
                    if (!active() || generation != scanGeneration) {
                        reading.photo.delete();
                        return;
                    }
                    pendingScanUri = "";
                    if (scannedPhoto != null) {
                        scannedPhoto.delete();
                    }
                    scannedPhoto = reading.photo;
                    // While the catalog lookup runs, this points at the kept photo instead of the
                    // source. The camera capture is deleted just below, so a snapshot taken now
                    // still refers to a file this editor owns.
                    pendingScanUri = Uri.fromFile(scannedPhoto).toString();
                    // Assumes the reading carries at least one query; an empty list would throw
                    // here.
                    scanQuery = reading.queries.get(0);
                    if (cameraPhoto != null) {
                        cameraPhoto.delete();
                        cameraPhoto = null;
                    }
                    if (useScannedPhoto != null) {
                        useScannedPhoto.setVisibility(scanBarcode ? View.GONE : View.VISIBLE);
                    }
                    lookupStatus.setText(scanBarcode
                            ? "ISBN lido: " + scanQuery + ". Procurando esta edição…"
                            : "Capa lida. Procurando o livro…");
                    scanLookup = bookCatalog.identify(reading, new BookCatalog.Callback<ArrayList<BookCatalog.Info>>() {
                        @Override
                        public void success(ArrayList<BookCatalog.Info> found) {
                            // Generation check again. The catalog answer can arrive after a new
                            // scan or a manual choice.
                            if (!active() || generation != scanGeneration) {
                                return;
                            }
                            pendingScanUri = "";
                            scanning = false;
                            updateScanButton();
                            // No match: scanning has already ended, and the user may retry with
                            // the read text as the title.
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
                            BookCatalog.Info main = found.get(0);
                            int mainScore = CoverText.score(
                                main.title,
                                main.author,
                                main.isbn,
                                reading.text
                            );
                            // Stays 0 when every other result is the same title and author, for
                            // example other editions. In that case only the score and title-length
                            // limits decide.
                            int otherScore = 0;
                            for (int i = 1; i < found.size(); i++) {
                                BookCatalog.Info other = found.get(i);
                                // Compares the normalized title plus author, so other editions of
                                // the chosen book are not counted as a rival.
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
                    // Stale failures are ignored, so a cancelled read cannot overwrite the status
                    // of a newer scan.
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
            // Bumped even with no request running, so any callback already queued is ignored.
            categoryGeneration++;
            if (categoryRequest != null) {
                categoryRequest.cancel(true);
                categoryRequest = null;
            }
        }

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
                        // The fields must still match what was searched. The user can edit the
                        // title or author while the request is running, and a late answer for old
                        // text must not set the category.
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
                        // Drops the finished request and moves the generation on, so nothing older
                        // can touch the category afterwards.
                        stopCategorySearch();
                        // Same guard as in choose: listeners can tell a programmatic write from
                        // typing, and finally always clears it.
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

        void stopAutomaticCover() {
            // Read before setCoverBusy(false) clears the flag, so the notice only shows when a
            // cover fetch was really interrupted.
            boolean busy = coverBusy;
            coverGeneration++;
            if (automaticCoverRequest != null) {
                automaticCoverRequest.cancel(true);
                automaticCoverRequest = null;
            }
            // Always called, so the skip button hides and save is re-enabled even if nothing was
            // running.
            setCoverBusy(false);
            if (busy) {
                lookupStatus.setText("Os dados continuam editáveis. Você pode escolher a capa depois.");
            }
        }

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

        void choose(BookCatalog.Info info, boolean fromScan) {
            // Every lookup is stopped and its generation bumped first. No late title, scan,
            // category or cover callback can then overwrite the book chosen here.
            stopScan();
            stopCategorySearch();
            stopTitleSearch();
            stopAutomaticCover();
            suggestionsBox.removeAllViews();
            // Raised while fields are filled in code. The finally block guarantees it is lowered
            // even if a setter throws.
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
                // Only a cover fetched for an earlier suggestion is dropped. A cover the user
                // picked is kept.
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
            // Without a cover reference there is nothing to fetch, and the save button stays
            // enabled.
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
                        // Stale result: the bitmap is recycled because no one else will use it.
                        if (!active() || generation != coverGeneration) {
                            bitmap.recycle();
                            return;
                        }
                        File temporary = null;
                        try {
                            temporary = storeCover(bitmap);
                            accept(temporary);
                            coverFromSuggestion = true;
                            lookupStatus.setText("Dados e capa preenchidos. Tudo continua editável antes de salvar.");
                        } catch (Exception error) {
                            // If storing or accepting fails, the half-written file is removed so
                            // no orphan stays in storage.
                            if (temporary != null) {
                                temporary.delete();
                            }
                            setCoverBusy(false);
                            lookupStatus.setText("Dados preenchidos. Escolha uma capa na galeria se desejar.");
                        } finally {
                            // Always recycled. After storeCover only the file is used, never this
                            // bitmap.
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
         * Field values are copied as text. A null scanQuery makes JSONObject.put remove the key,
         * so "scanQuery" can be missing.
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
                // Only file names are stored, not paths; both files live in the scanner directory.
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
    }
}
