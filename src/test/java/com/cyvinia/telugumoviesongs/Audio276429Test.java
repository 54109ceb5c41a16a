/*
 * Checks that choosing Track info on the remote-file row of Audio276429 opens a dialog with that
 * row's title and with the artist tag that Robolectric's media retriever reports for the row's
 * URL. The row is located by its type in the resource arrays, not by a fixed position.
 */
package com.cyvinia.telugumoviesongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What Audio276429 has beyond Audio276421: a remote-file track, whose info comes from its URL. */
@RunWith(RobolectricTestRunner.class)
public class Audio276429Test {

    @Test
    public void trackInfoOfARemoteFileShowsTheTagsReadFromItsUrl() throws Exception {
        // AsyncTask work is posted to the main looper, so the tag lookup runs on the test thread
        // rather than a background one.
        ShadowPausedAsyncTask.overrideExecutor(new Handler(Looper.getMainLooper())::post);
        ScreenHost host = new ScreenHost();
        Activity activity = host.launch(Audio276429.class);
        // The row is the position of "url" in the track-type array; indexOf gives -1 if no row has
        // that type, and the array read below would then throw.
        int row = Arrays.asList(activity.getResources().getStringArray(R.array.Audio276429_track_types)).indexOf("url");
        String url = activity.getResources().getStringArray(R.array.Audio276429_track_files)[row];
        // The shadow retriever answers only this exact URL string with the artist, so the screen
        // must look up the same string from its file array.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Artist 3");
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Item 0 of the long-press menu is taken to be Track info.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getResources().getStringArray(R.array.Audio276429_track_titles)[row],
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist 3", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // The artist heading must be shown once an artist tag was found.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_heading).getVisibility());
    }
}
