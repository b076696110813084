/*
 * Reads colours and resource ids from the theme or from a given style. getThemeAttributes returns
 * an array whose index 0 is the text colour and index 1 the control tint, matching THEME_COLORS;
 * pass it to exactly one of getForegroundColor or getTintColor, because each recycles it.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme and from the style that the toolbar_theme attribute names.
 */
final class ThemeUtils {
    private static final int[] THEME_COLORS = {android.R.attr.textColorPrimary, R.attr.colorControlNormal};

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, or 0.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource; 0 means the attribute did not
        // resolve.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The foreground colours of a style: text colour first, then the tint of its controls.
     */
    static TypedArray getThemeAttributes(Context context, int themeResId) {
        return context.obtainStyledAttributes(themeResId, THEME_COLORS);
    }

    static int getForegroundColor(TypedArray attributes) {
        int color = attributes.getColor(0, Color.WHITE);
        attributes.recycle();
        return color;
    }

    static int getTintColor(TypedArray attributes, int defaultColor) {
        int color = attributes.getColor(1, defaultColor);
        attributes.recycle();
        return color;
    }

    /**
     * A colour attribute of the theme, or 0 when the theme has none.
     */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // For a colour attribute data holds the ARGB value; 0 is also transparent black, so it
        // cannot be told from a missing attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
