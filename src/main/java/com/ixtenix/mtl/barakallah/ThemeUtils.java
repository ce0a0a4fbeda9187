package com.ixtenix.mtl.barakallah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    /**
     * The text colours read from a style by {@link #obtainStyle(Context, int)}, in that order.
     */
    private static final int[] STYLE_TEXT_COLORS = {
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary
    };

    private ThemeUtils() {
    }

    /**
     * Returns the colour the theme gives the attribute, or 0 when it has none.
     */
    public static int resolveColor(Context context, int attr) {
        // The one attribute is wrapped in an array, so its value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // The TypedArray must not be read after recycle, so the colour is taken out first.
        values.recycle();
        return color;
    }

    /**
     * Returns the resource (for example a style) the theme gives the attribute, or 0 when it has
     * none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    /**
     * Reads the primary and secondary text colours of a style (such as the toolbar theme). The
     * result is read and recycled by {@link #getForegroundColor(TypedArray)} or
     * {@link #getSecondaryColor(TypedArray, int)}.
     */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        // Indexes 0 and 1 in the getters follow STYLE_TEXT_COLORS; reordering that array swaps the
        // colours. Exactly one getter may be called on the result, since each recycles it.
        return context.obtainStyledAttributes(styleRes, STYLE_TEXT_COLORS);
    }

    /**
     * Returns the style's primary text colour (white, the stock foreground of the dark action bar,
     * when it has none) and recycles the style.
     */
    public static int getForegroundColor(TypedArray style) {
        // After this the style must not be read again, not even by getSecondaryColor.
        int color = style.getColor(0, Color.WHITE);
        style.recycle();
        return color;
    }

    /**
     * Returns the style's secondary text colour, or the fallback when it has none, and recycles
     * the style.
     */
    public static int getSecondaryColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }
}
