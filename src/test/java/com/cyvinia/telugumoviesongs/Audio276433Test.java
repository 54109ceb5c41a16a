/*
 * Runs Audio276433 against a local HTTP server that answers /7.html with whatever text the current
 * test has put in page, then opens Track info on the live row. One test checks that the song title
 * and the online and listener lines are built from a well-formed status page. The other checks
 * that an unparseable page leaves the plain title and is fetched only once across two info
 * requests. The server is started before the screen launches and stopped after each test.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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

/** Audio276433 lists a live stream itself: its track info comes from the server's 7.html page. */
@RunWith(RobolectricTestRunner.class)
public class Audio276433Test {

    private HttpServer server;
    /**
     * Counts the requests the handler answers, so a test can tell whether the screen fetched the
     * page again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Set by each test before it opens the dialog; volatile because the server's handler thread
     * reads it.
     */
    private volatile String page;
    private ScreenHost host;

    /** Serves /7.html on the port the track data names, waiting while another run holds it. */
    @Before
    public void launch() throws Exception {
        server = ScreenHost.serve("/7.html", exchange -> {
            requests.incrementAndGet();
            // page must be set before any request arrives, as the handler reads it for every
            // request.
            byte[] body = page.getBytes("UTF-8");
            // The body length is given up front, so the response carries a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ShadowPausedAsyncTask.overrideExecutor(new Handler(Looper.getMainLooper())::post);
        host = new ScreenHost();
        host.launch(Audio276433.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Long-presses the live row (the third), picks Track info and returns the dialog's title and status. */
    private String[] liveTrackInfo() throws Exception {
        Activity activity = host.controller.get();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is dismissed so the next call shows a new one; its views are still read
        // below.
        dialog.dismiss();
        return new String[] {
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString() };
    }

    @Test
    public void liveStreamTrackInfoShowsTheSongAndTheServerStatus() throws Exception {
        page = "<html><body>3,1,7,32,5,128,Song A</body></html>";
        String[] info = liveTrackInfo();
        // The expected lines are joined with the JVM's line separator, which the screen's text
        // must match.
        String nl = System.getProperty("line.separator");
        assertEquals("Track 3" + nl + nl + "Song A", info[0]);
        // Only the start is compared: the status text may carry further lines after the listener
        // line, here built from 3 and 5.
        assertTrue(info[1].startsWith(host.app.getString(R.string.metadata_status_online) + nl
                + host.app.getString(R.string.metadata_current_listeners, 3, 5) + nl));
    }

    @Test
    public void aBadStatusPageIsNotAskedForAgain() throws Exception {
        page = "not a status page";
        // Both info requests show only the title, and the count of 1 shows the page was not asked
        // for again after it failed to parse.
        assertEquals("Track 3", liveTrackInfo()[0]);
        assertEquals("Track 3", liveTrackInfo()[0]);
        assertEquals(1, requests.get());
    }
}
