package com.mivorio.dev516441.app491265;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads the toolbar theme's colours and picks text and accent colours that read well on them.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute names, or 0 when the theme doesn't set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of theme references is followed to its end, so the id is
        // the last resource in the chain.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The background colour (colorPrimary) of a theme style. */
    public static int getThemeStyle(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        // Black stands in when the style doesn't set colorPrimary.
        int color = array.getColor(0, Color.BLACK);
        // The array is recycled once the colour is read; it can't be used after this.
        array.recycle();
        return color;
    }

    /** Black on a light background, white on a dark one. */
    public static int getForegroundColor(int backgroundColor) {
        // Luminance runs from 0 to 1: white (1.0) gets black text, black (0.0) gets white.
        return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The text colour blended a third of the way towards the background. */
    public static int getAccentColor(int backgroundColor, int textColor) {
        // The ratio 0.33 keeps 67% of the text colour, so white text on black gives 0xFFAAAAAA.
        return ColorUtils.blendARGB(textColor, backgroundColor, 0.33f);
    }
}
