package com.belbelio.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Letter avatars and drawable-to-bitmap conversion.
 */
public class BitmapUtils {

    /** Background colours of letter avatars. */
    private static final int[] COLORS = {
            0xFF00A693, 0xFF2A52BE, 0xFFE9692C, 0xFF9A4EAE, 0xFF536878, 0xFFDE5285, 0xFF009E60
    };

    /** Side of the bitmaps createTextBitmap draws, in pixels. */
    private static final int TEXT_BITMAP_SIZE = 150;

    private BitmapUtils() {
    }

    /**
     * A size x size square with the text centred in white on a colour chosen from the text, so
     * one name always gets the same colour.
     */
    public static Bitmap createLetterBitmap(String text, int size) {
        int index = text == null ? 0 : Math.abs(text.hashCode()) & Integer.MAX_VALUE;
        return drawText(text, size, COLORS[index % COLORS.length]);
    }

    /**
     * A square letter avatar whose colour is picked by position (for example the cell of a grid),
     * so neighbouring cells differ.
     */
    public static Bitmap createTextBitmap(String text, int position) {
        return drawText(text, TEXT_BITMAP_SIZE, COLORS[Math.abs(position) % COLORS.length]);
    }

    private static Bitmap drawText(String text, int size, int color) {
        if (size <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        if (text != null && text.length() > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size / 2f);
            float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, size / 2f, y, paint);
        }
        return bitmap;
    }

    /**
     * The drawable drawn into a bitmap of its intrinsic size (1 x 1 when it has none); a bitmap
     * drawable gives its own bitmap. Null for a null drawable.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
