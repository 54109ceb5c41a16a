/*
 * Tests ShoutcastInfoTask against a local HTTP server whose /7.html reply body and status each
 * test sets through the fields. fetch runs the task, waits up to 20 seconds for the background
 * work, then idles the main looper so the listener calls posted there are recorded. The tests pass
 * a stream URL ending in "/;stream.mp3", but the server answers only under /7.html, so the task is
 * expected to reach the status page from that URL. Failures are recorded as the URL, a negative
 * code and then a null info.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread writes them
     * between fetches.
     */
    private volatile int status = 200;
    private volatile String page;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl(int port) {
        return "http://127.0.0.1:" + port + "/;stream.mp3";
    }

    /** The listener calls in order: the info, or the URL and code of an error. */
    private static List<Object> fetch(String url) throws Exception {
        final List<Object> calls = new ArrayList<>();
        new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onDownloadError(String url, int code) {
                calls.add(url);
                calls.add(code);
            }
        }).execute(url).get(20, TimeUnit.SECONDS);
        // The listener runs on the main looper, which Robolectric keeps paused; idling it runs the
        // queued callbacks before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void readsTheSevenFieldsOfTheStatusPage() throws Exception {
        // The title is the seventh field and keeps its own comma ("Track 1, live"), so only the
        // first six commas may act as separators.
        page = "<html><body>3,1,7,32,5,128,Track 1, live</body></html>";
        List<Object> calls = fetch(streamUrl(server.getAddress().getPort()));
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(Arrays.asList(3, 1, 7, 32, 5, 128, "Track 1, live"), Arrays.asList(
                info.currentListeners, info.online, info.peakListeners, info.maxListeners,
                info.uniqueListeners, info.bitrate, info.getSongTitle()));
    }

    @Test
    public void reportsEachFailureWithTheStreamUrlThenNull() throws Exception {
        String url = streamUrl(server.getAddress().getPort());
        page = "<html><body>3,1,7</body></html>";
        // Only three fields gives code -3. The next case also gives -3, because "high" is not a
        // number in the bitrate field.
        assertEquals(Arrays.asList(url, -3, null), fetch(url));
        page = "3,1,7,32,5,high,Track 1";
        assertEquals(Arrays.asList(url, -3, null), fetch(url));
        status = 404;
        // An HTTP 404 status, like a URL that cannot be parsed, gives code -1.
        assertEquals(Arrays.asList(url, -1, null), fetch(url));
        assertEquals(Arrays.asList("no url", -1, null), fetch("no url"));

        // Binding to port 0 and then closing the socket leaves a port with no listener, so the
        // connection is refused and the code is -2.
        ServerSocket socket = new ServerSocket(0);
        String closed = streamUrl(socket.getLocalPort());
        socket.close();
        assertEquals(Arrays.asList(closed, -2, null), fetch(closed));
    }
}
