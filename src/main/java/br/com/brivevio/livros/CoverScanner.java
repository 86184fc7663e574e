/*
 * Turns a photo of a book into search queries on a background thread and reports the result on the
 * main thread. Each call decodes and downsamples the image, fixes its EXIF orientation and saves a
 * JPEG copy in the cache. In ISBN mode a barcode read from the pixels is tried first; otherwise ML
 * Kit text recognition runs, and its text becomes either an ISBN query or title queries built by
 * CoverText. The saved photo passes to the Callback inside Reading, and is deleted on failure or
 * once close has been called.
 */
package br.com.brivevio.livros;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class CoverScanner {
    /**
     * photo is the saved JPEG, text the label shown for the reading, and queries the strings to
     * search with.
     */
    static final class Reading {
        final File photo;
        final String text;
        final ArrayList<String> queries;
        Reading(File photo, String text, ArrayList<String> queries) { this.photo = photo; this.text = text; this.queries = queries; }
    }
    interface Callback { void success(Reading reading); void failure(String message); }

    private final Context context;
    /**
     * A single thread makes scans run one at a time, in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because close sets it on one thread while the worker and main-thread callbacks read
     * it.
     */
    private volatile boolean closed;
    CoverScanner(Context context) { this.context = context.getApplicationContext(); }

    static File directory(Context context) {
        File folder = new File(context.getCacheDir(), "scans");
        folder.mkdirs();
        return folder;
    }

    /**
     * Reads the image three times: first only its size, then the pixels, then the EXIF
     * orientation, which defaults to normal if it cannot be read.
     */
    private Bitmap decode(Uri image) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(image)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Sizes outside 50 to 40000 pixels per side are rejected with a message that reaches the
        // user through failure.
        if (bounds.outWidth < 50 || bounds.outHeight < 50 || bounds.outWidth > 40000 || bounds.outHeight > 40000) {
            throw new IllegalArgumentException("Escolha uma foto legível da capa.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the image fits 2200 by 2800; a 4000 by 6000 photo needs 4,
        // giving 1000 by 1500.
        while (bounds.outWidth / options.inSampleSize > 2200 || bounds.outHeight / options.inSampleSize > 2800) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream input = context.getContentResolver().openInputStream(image)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) throw new IllegalArgumentException("Não foi possível abrir a foto.");
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream input = context.getContentResolver().openInputStream(image)) {
            orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) {}
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90); matrix.postScale(-1, 1); break;
        }
        if (!matrix.isIdentity()) {
            Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same object, so the source is recycled only when a new
            // bitmap was made.
            if (oriented != bitmap) bitmap.recycle();
            bitmap = oriented;
        }
        return bitmap;
    }

    /**
     * The returned Future lets the caller cancel; an interrupt is checked after each slow step so
     * a cancelled scan deletes its photo and reports nothing.
     */
    Future<?> read(Uri uri, boolean isbn, Callback callback) {
        return worker.submit(() -> {
            Bitmap bitmap = null; TextRecognizer recognizer = null; Task<Text> recognition = null; File photo = null;
            try {
                bitmap = decode(uri);
                photo = new File(directory(context), "scan-" + UUID.randomUUID() + ".jpg");
                try (FileOutputStream output = new FileOutputStream(photo)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) throw new IllegalStateException();
                }
                String currentIsbn = "";
                if (isbn) {
                    // Copies every pixel into an int array for IsbnBarcode.read; a non-empty
                    // result skips text recognition entirely.
                    int w = bitmap.getWidth(), h = bitmap.getHeight(); int[] px = new int[w * h]; bitmap.getPixels(px, 0, w, 0, 0, w, h);
                    currentIsbn = IsbnBarcode.read(w, h, px);
                    if (!currentIsbn.isEmpty()) {
                        if (Thread.currentThread().isInterrupted() || closed) { photo.delete(); return; }
                        ArrayList<String> queries = new ArrayList<>(); queries.add(currentIsbn);
                        // Clearing photo hands the file to the reading, so the catch block no
                        // longer deletes it.
                        Reading reading = new Reading(photo, "ISBN " + currentIsbn, queries); photo = null;
                        // Closed is checked again on the main thread; a reading that arrives after
                        // close deletes its photo instead of being delivered.
                        main.post(() -> { if (!closed) callback.success(reading); else reading.photo.delete(); });
                        return;
                    }
                }
                recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                recognition = recognizer.process(InputImage.fromBitmap(bitmap, 0));
                // Waits at most 40 seconds; a timeout ends in the generic failure message.
                Text text = Tasks.await(recognition, 40, TimeUnit.SECONDS);
                if (Thread.currentThread().isInterrupted() || closed) { photo.delete(); return; }
                ArrayList<CoverText.Piece> visuals = new ArrayList<>();
                for (Text.TextBlock block : text.getTextBlocks()) {
                    // Both each block and each of its lines become pieces, carrying text, top,
                    // height and line count.
                    Rect r = block.getBoundingBox(); if (r != null) visuals.add(new CoverText.Piece(block.getText(), r.top, r.height(), block.getLines().size()));
                    for (Text.Line line : block.getLines()) { r = line.getBoundingBox(); if (r != null) visuals.add(new CoverText.Piece(line.getText(), r.top, r.height(), 1)); }
                }
                String code = CoverText.isbn(text.getText());
                ArrayList<String> queries;
                if (isbn) {
                    if (code.isEmpty()) throw new IllegalArgumentException("Não conseguimos ler o código de barras/ISBN. Fotografe a parte de trás, de perto e com foco, incluindo o número abaixo das barras. Você também pode digitar o ISBN.");
                    queries = new ArrayList<>(); queries.add(code);
                }
                else queries = CoverText.queries(visuals, text.getText());
                if (queries.isEmpty()) throw new IllegalArgumentException("Não conseguimos ler a capa. Tente o código de barras/ISBN na parte de trás do livro.");
                String label = isbn ? "ISBN " + code : text.getText();
                Reading reading = new Reading(photo, label, queries); photo = null;
                main.post(() -> { if (!closed) callback.success(reading); else reading.photo.delete(); });
            } catch (Exception error) {
                if (photo != null) photo.delete();
                // Only IllegalArgumentException messages are shown as they are; other errors get a
                // generic message, and none is sent after an interrupt or close.
                if (!(error instanceof InterruptedException) && !Thread.currentThread().isInterrupted() && !closed) {
                    String message = error instanceof IllegalArgumentException ? error.getMessage()
                            : "Não foi possível ler esta foto. Tente novamente com a capa mais próxima e bem iluminada.";
                    main.post(() -> { if (!closed) callback.failure(message); });
                }
            } finally {
                // A recognition still running (e.g. after a timeout) releases its resources once it completes.
                Bitmap finishedBitmap = bitmap; TextRecognizer finishedRecognizer = recognizer;
                Runnable clean = () -> { if (finishedBitmap != null) finishedBitmap.recycle(); if (finishedRecognizer != null) finishedRecognizer.close(); };
                // The bitmap and recognizer are released only after a still-running recognition
                // completes, so it never reads a recycled bitmap.
                if (recognition != null && !recognition.isComplete()) recognition.addOnCompleteListener(task -> clean.run());
                else clean.run();
            }
        });
    }

    /**
     * shutdownNow interrupts the running scan and drops queued ones; the closed flag stops
     * callbacks already posted.
     */
    void close() { closed = true; worker.shutdownNow(); }
}
