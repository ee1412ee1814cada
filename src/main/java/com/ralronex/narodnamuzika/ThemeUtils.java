package com.ralronex.narodnamuzika;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at (a style, say), or 0 when the theme has none. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of theme attribute references is followed to the final
        // resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        // 0xdf alpha is about 87% opaque white, used when the theme sets no primary text colour.
        return getColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The theme's accent colour, or defaultColor when the theme sets none. */
    public static int getAccentColor(Context context, int defaultColor) {
        return getColor(context, R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // Reads from the context's theme; the TypedArray is recycled because the system pools
        // them.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
