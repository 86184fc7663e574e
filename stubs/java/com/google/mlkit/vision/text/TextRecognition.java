// Stand-in for ML Kit's TextRecognition (not served by a reachable registry): the client it gives
// hands the image on to Debian's tesseract OCR.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
