/*
 * Stand-in for the ad service the screens call. This program has no ad service, so it shows
 * nothing: the ad layout stays empty and resuming does nothing.
 */
package com.cyvinia.telugumoviesongs;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    /** Would show a content ad in the layout (which may be null); shows nothing. */
    static void showContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /** Would resume the ads after the screen restarts; does nothing. */
    static void resumeAds() {
    }
}
