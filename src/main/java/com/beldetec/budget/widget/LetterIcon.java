/*
 * Renders a one-letter icon into a new ARGB bitmap on each toBitmap call. The Builder carries a
 * pixel size, 48 by 48 unless changed. Each build call freezes that size, together with the
 * letter, colour and shape, into an immutable icon. One builder can make several icons of the same
 * size, because its fields are not reset after a build.
 */
package com.beldetec.budget.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * A coloured icon holding one letter, drawn into a bitmap: a circle for tasks and a rounded
 * square for payments. Built through builder().beginConfig()...endConfig().buildXxxIcon(...).
 */
public class LetterIcon {

    private static final int DEFAULT_SIZE = 48;

    private final String letter;
    private final int color;
    private final int width;
    private final int height;
    private final boolean round;

    private LetterIcon(String letter, int color, int width, int height, boolean round) {
        this.letter = letter;
        this.color = color;
        this.width = width;
        this.height = height;
        this.round = round;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Draws the icon: the shape filled with the colour and the letter centred on it in white.
     */
    public Bitmap toBitmap() {
        // Width and height are pixels and must be positive, or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shapePaint.setColor(color);
        shapePaint.setStyle(Paint.Style.FILL);
        RectF bounds = new RectF(0, 0, width, height);
        if (round) {
            canvas.drawOval(bounds, shapePaint);
        } else {
            // The corner radius is a sixth of the shorter side: 8 px for a 48 px icon.
            float radius = Math.min(width, height) / 6f;
            canvas.drawRoundRect(bounds, radius, radius, shapePaint);
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The letter is sized to half the shorter side, 24 px at the default size.
        textPaint.setTextSize(Math.min(width, height) / 2f);
        // ascent is negative, so this moves the baseline down by half the glyph box to centre it.
        // Example: with ascent -22 and descent 6, (6 - 22) / 2 = -8, so the baseline lies 8 px
        // below the middle.
        float baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        // A null letter leaves the shape plain.
        canvas.drawText(letter == null ? "" : letter, width / 2f, baseline, textPaint);
        return bitmap;
    }

    public static class Builder {
        private int width = DEFAULT_SIZE;
        private int height = DEFAULT_SIZE;

        /**
         * Starts the size settings; they end with endConfig.
         */
        public Builder beginConfig() {
            // Returns the builder unchanged, like endConfig; the pair only brackets the size
            // calls.
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public LetterIcon buildTaskIcon(String letter, int color) {
            return new LetterIcon(letter, color, width, height, true);
        }

        public LetterIcon buildPaymentIcon(String letter, int color) {
            return new LetterIcon(letter, color, width, height, false);
        }
    }
}
