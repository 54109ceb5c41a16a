package com.cyvinia.telugumoviesongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Reads the colours the screens tint their controls with from the theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to (such as a style), or 0 when it is unset. */
    static int resolveAttributeResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The colour value of the theme attribute, or 0 when it is unset. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** A context whose theme has the given theme or theme overlay applied. */
    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: the foreground colour on a toolbar of that theme. */
    static int getPrimaryTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The colour of an indicator that is off: the active colour at half its opacity. */
    static int getInactiveColor(Context themedContext, int activeColor) {
        return Color.argb(Color.alpha(activeColor) / 2,
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
