/*
 * Drives Track info on the live row of Audio276438 against a local server whose /7.html answer the
 * test switches between a status page and a 404. The first request shows the song in the title and
 * the server status. After a 404 only the title shows, and a third request does not reach the
 * server, as the request count of 2 shows. Each request removes managed dialog 2 first so that
 * Robolectric builds and prepares it anew.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Track info of the live track of Audio276438: its stream listener (Audio276438TrackInfoDownloadListener) at work. */
@RunWith(RobolectricTestRunner.class)
public class Audio276438Test {

    /**
     * Counts the requests the handler answers, whatever their status.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Read on the server's thread, hence volatile; null selects the 404 answer.
     */
    private volatile String page;
    private HttpServer server;

    /** Serves /7.html (404 while page is null) on the port the track data names. */
    @Before
    public void startServer() throws Exception {
        server = ScreenHost.serve("/7.html", exchange -> {
            requests.incrementAndGet();
            // A null page gives a 404 with an empty body; passing -1 as the length tells
            // HttpServer that no body follows, whereas 0 would mean a chunked body.
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ShadowPausedAsyncTask.overrideExecutor(new Handler(Looper.getMainLooper())::post);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view counts as empty, so a status view the screen hides compares equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Robolectric prepares a managed dialog only when it creates it: the info dialog is dropped first. */
    private static Dialog trackInfo(ScreenHost host, int row) throws Exception {
        host.controller.get().removeDialog(2);
        ((RecyclerView) host.controller.get().findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void liveTrackShowsTheStatusPageAndSkipsAPageThatFailed() throws Exception {
        ScreenHost host = new ScreenHost();
        Activity activity = host.launch(Audio276438.class);
        // Set after launch but before the first request, because the handler reads it per request.
        page = "<html><body>3,1,7,32,5,128,Song A</body></html>";
        Dialog dialog = trackInfo(host, 2);
        assertEquals("Track 3\n\nSong A", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online) + "\n"
                + activity.getString(R.string.metadata_current_listeners, 3, 5)));
        // From here on the server answers 404.
        page = null;
        dialog = trackInfo(host, 2);
        assertEquals("Track 3", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // The third request must not reach the server: the count stays at 2, so the failed page is
        // not asked for again, and the title stays plain.
        trackInfo(host, 2);
        assertEquals(2, requests.get());
        assertEquals("Track 3", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
