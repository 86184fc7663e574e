// Stand-in for ML Kit's TextRecognizer (not served by a reachable registry). It writes the bitmap
// to a PNG file, runs Debian's tesseract OCR on it (package tesseract-ocr) and builds blocks and
// lines from tesseract's TSV output. The command comes from the setting "tesseract.command".
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TextRecognizer {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        Task<Text> task = new Task<>();
        // Only the bitmap is taken, so the rotation that ML Kit would apply is ignored here.
        Bitmap bitmap = image.getBitmapInternal();
        new Thread(() -> {
            try {
                // Completes on this worker thread, so listeners run here, not on the main thread
                // as in Play services.
                task.complete(recognize(bitmap), null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        }, "text-recognition").start();
        return task;
    }

    /**
     * Does nothing here; ML Kit's close releases the recognizer.
     */
    public void close() {
    }

    private static Text recognize(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("ocr-", ".png");
        try {
            try (FileOutputStream output = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                    throw new IllegalStateException("bitmap not written");
            }
            Process process = new ProcessBuilder(System.getProperty("tesseract.command", "tesseract"),
                    png.getAbsolutePath(), "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv;
            try (InputStream input = process.getInputStream()) {
                tsv = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (process.waitFor() != 0) throw new IllegalStateException("tesseract failed");
            return parse(tsv);
        } finally {
            png.delete();
        }
    }

    /** TSV columns: level page block par line word left top width height conf text. */
    static Text parse(String tsv) {
        Map<String, List<String[]>> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !"5".equals(cells[0]) || cells[11].trim().isEmpty()) continue;
            String key = cells[2] + "/" + cells[3] + "/" + cells[4];
            lines.computeIfAbsent(key, k -> new ArrayList<>()).add(cells);
        }
        Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
        for (Map.Entry<String, List<String[]>> entry : lines.entrySet()) {
            StringBuilder words = new StringBuilder();
            Rect box = null;
            for (String[] word : entry.getValue()) {
                if (words.length() > 0) words.append(' ');
                words.append(word[11].trim());
                int left = Integer.parseInt(word[6]), top = Integer.parseInt(word[7]);
                Rect wordBox = new Rect(left, top, left + Integer.parseInt(word[8]), top + Integer.parseInt(word[9]));
                if (box == null) box = wordBox; else box.union(wordBox);
            }
            String block = entry.getKey().substring(0, entry.getKey().indexOf('/'));
            blocks.computeIfAbsent(block, k -> new ArrayList<>()).add(new Text.Line(words.toString(), box));
        }
        List<Text.TextBlock> result = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (List<Text.Line> blockLines : blocks.values()) {
            StringBuilder text = new StringBuilder();
            Rect box = null;
            for (Text.Line line : blockLines) {
                if (text.length() > 0) text.append('\n');
                text.append(line.getText());
                if (box == null) box = new Rect(line.getBoundingBox()); else box.union(line.getBoundingBox());
            }
            result.add(new Text.TextBlock(text.toString(), box, blockLines));
            if (all.length() > 0) all.append('\n');
            all.append(text);
        }
        return new Text(all.toString(), result);
    }
}
