/*
 * Checks Track info on the third row of Audio276440, a remote audio file. The dialog must show the
 * row's title and description from the resource arrays and the artist tag that Robolectric's media
 * retriever reports for the row's URL. The menu item is found by its label rather than its
 * position.
 */
package com.cyvinia.telugumoviesongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What Audio276440 has beyond the tests every screen runs (ScreensTest): a remote audio file among its tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio276440Test {

    /**
     * Reads a view's text whether or not the view is visible.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void remoteFileInfoShowsItsTagsWithTheTracksTitle() throws Exception {
        // AsyncTask work is posted to the main looper, so the tag read runs on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(new Handler(Looper.getMainLooper())::post);
        ScreenHost host = new ScreenHost();
        Activity activity = host.launch(Audio276440.class);
        // The URL comes from the track-file array, so the registered metadata matches whatever
        // file the third row names.
        String url = activity.getResources().getStringArray(R.array.Audio276440_track_files)[2];
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Artist 1");
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks each item whose label equals the Track info string; if none matches, no item is
        // clicked.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Title and description are compared with the third entries of their resource arrays, not
        // with the file's tags.
        assertEquals(activity.getResources().getStringArray(R.array.Audio276440_track_titles)[2], text(dialog, R.id.title_text));
        assertEquals("Artist 1", text(dialog, R.id.artist_text));
        assertEquals(activity.getResources().getStringArray(R.array.Audio276440_track_descriptions)[2], text(dialog, R.id.description_text));
    }
}
