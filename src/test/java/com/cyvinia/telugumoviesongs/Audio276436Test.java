/*
 * Checks that Track info on the third row of Audio276436 shows the row's title, the artist tag
 * Robolectric reports for the row's remote file URL, and the row's description.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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

/** Audio276436's remote-file track (which Audio276421 lacks): its track info reads the tags from the URL. */
@RunWith(RobolectricTestRunner.class)
public class Audio276436Test {

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // AsyncTask work is posted to the main looper, so the tag read runs on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(new Handler(Looper.getMainLooper())::post);
        // Registered before the screen launches; the shadow retriever answers only this exact URL,
        // so the third row's file must be that string.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/tone_440.ogg",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist 3");
        ScreenHost host = new ScreenHost();
        Activity activity = host.launch(Audio276436.class);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the long-press menu is taken to be Track info on this screen.
        shadowOf(menu).clickOnItem(0);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Track 3", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 3", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // The expected title and description are literal strings, so a change to the third row's
        // resources breaks this test.
        assertEquals("A remote file", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
