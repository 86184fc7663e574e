// Stand-in for ML Kit's Text result (not served by a reachable registry): blocks of lines, each
// with its text and bounding box.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public final class Text {
    private final String text;
    private final List<TextBlock> blocks;

    Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static final class TextBlock {
        private final String text;
        private final Rect box;
        private final List<Line> lines;

        TextBlock(String text, Rect box, List<Line> lines) {
            this.text = text;
            this.box = box;
            this.lines = lines;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    /**
     * Lines here hold only text and a box, without the elements or corner points of ML Kit's Line.
     */
    public static final class Line {
        private final String text;
        private final Rect box;

        Line(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
