package com.cyvinia.telugumoviesongs;

import android.content.Context;

/** The app's defaults the screens fall back on, such as the name a shared text names. */
final class AppInfo {

    private AppInfo() {
    }

    /** The app's default label resource, the value getDefaultName takes. */
    static int getDefaultLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: the given label resource's text, else the app's label. */
    static String getDefaultName(Context context, int labelRes) {
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
