/*
 * Reads an EAN-13 barcode from packed RGB pixels and returns it only when its digits pass
 * CoverText.validIsbn. read checks the dimensions, then tries the image as given and then rotated.
 * frame makes up to four decode attempts per orientation and returns an empty string early if the
 * thread is interrupted.
 */
package br.com.brivevio.livros;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

final class IsbnBarcode {
    private static String frame(int width, int height, int[] pixels) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.EAN_13));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        LuminanceSource base = new RGBLuminanceSource(width, height, pixels);
        MultiFormatReader reader = new MultiFormatReader();
        // Attempts 0 and 1 read the normal image and attempts 2 and 3 the inverted one,
        // alternating the hybrid and global histogram binarizers. A decode that fails the checksum
        // falls through to the next attempt.
        for (int attempt = 0; attempt < 4; attempt++) {
            if (Thread.currentThread().isInterrupted()) return "";
            LuminanceSource source = attempt >= 2 ? base.invert() : base;
            Binarizer binarizer = attempt % 2 == 0 ? new HybridBinarizer(source) : new GlobalHistogramBinarizer(source);
            try {
                String raw = reader.decode(new BinaryBitmap(binarizer), hints).getText();
                if (!CoverText.validIsbn(raw)) continue;
                return CatalogQuery.isbn(raw);
            } catch (ReaderException ignored) {
            } finally {
                reader.reset();
            }
        }
        return "";
    }

    static String read(int width, int height, int[] pixels) {
        // The product is taken as long so large dimensions cannot overflow and slip past the
        // length check.
        if (width < 1 || height < 1 || (long) width * height != pixels.length) return "";
        String result = frame(width, height, pixels);
        if (!result.isEmpty() || Thread.currentThread().isInterrupted()) return result;
        // Tenta de novo com a imagem girada 90 graus.
        int[] rotated = new int[pixels.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                rotated[x * height + (height - 1 - y)] = pixels[y * width + x];
        return frame(height, width, rotated);
    }
}
