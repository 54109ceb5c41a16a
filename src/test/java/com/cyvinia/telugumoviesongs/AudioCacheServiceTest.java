/*
 * Tests AudioCacheService through the intents it handles, using a local HTTP server that echoes
 * the requested path as the body. The server labels .html paths as text/html and all others as
 * audio/mpeg, and on /slow paths it pauses mid-body until the test releases it. Started intents
 * for the cache service go to its one controller, while any other started intent is built as its
 * named IntentService and run at once. The main looper is idled after each intent so broadcasts
 * arrive. Results are read from the broadcasts the application recorded and from the service's
 * status, path and item queries.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.cyvinia.telugumoviesongs.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the package-qualified action, broadcast and extra names.
     */
    private static final String P = "com.cyvinia.telugumoviesongs.";
    /**
     * Pairs the test with the /slow handler: the handler counts this down after flushing the path
     * bytes, then waits on secondChunkAllowed before writing 100 more bytes.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    private final CountDownLatch secondChunkAllowed = new CountDownLatch(1);
    /**
     * Accept header of the latest request, written on the server's thread and read by the test.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the thread that starts them, so their work is done before the
        // starting call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Length 0 makes the body chunked, so the /slow handler can flush part of it and hold
            // back the rest.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(path.getBytes("UTF-8"));
            if (path.startsWith("/slow")) {
                body.flush();
                firstChunkSent.countDown();
                try {
                    secondChunkAllowed.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                body.write(new byte[100]);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releases a /slow handler that may still be waiting, so stopping the server does not
        // leave it blocked.
        secondChunkAllowed.countDown();
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        // Both names get the package prefix, e.g. action DOWNLOAD becomes
        // com.cyvinia.telugumoviesongs.AudioCache.action.DOWNLOAD and extra FROM_URI becomes
        // com.cyvinia.telugumoviesongs.extra.FROM_URI.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
        runStartedServices();
    }

    /** Hands each started intent to its service, the workers running it at once, and delivers the broadcasts. */
    private void runStartedServices() {
        // Loops until no started intent is left, so an intent started by a worker while it runs is
        // picked up on a later pass.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                // The same service instance receives every command, so state from earlier commands
                // carries over.
                controller.withIntent(next).startCommand(0, 0);
            } else {
                worker(next).create().handleIntent();
            }
        }
    }

    private static IntentServiceController<? extends IntentService> worker(Intent intent) {
        try {
            // The worker class comes from the intent's component name; asSubclass throws
            // ClassCastException if that class is not an IntentService.
            return Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The last broadcast sent with this action, its extra named. */
    private String sent(String action, String extra) {
        // Later matching broadcasts overwrite earlier ones, so the last wins; the result is null
        // if none was sent and "null" if the last one lacks the extra.
        String value = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + action).equals(intent.getAction())) {
                value = String.valueOf(intent.getExtras().get(P + "extra." + extra));
            }
        }
        return value;
    }

    @Test
    public void downloadWritesTheFileUnderTheCacheFolderOnce() throws Exception {
        String url = base + "tone.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        File file = new File(service.getPath(url));
        assertEquals(new File(service.getCacheFolder()), file.getParentFile());
        // The file holds exactly the echoed path, so the body was written unchanged.
        assertEquals("/tone.mp3", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("audio/*", accept);
        assertEquals(url, sent("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));

        // A second download of a cached URL reports ALREADY_IN_CACHE with the same path, and the
        // state moves from DOWNLOADED to READY.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), sent("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(CacheState.READY, service.getStatus(url));
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndNoFile() {
        String url = base + "login.html";
        start("DOWNLOAD", "FROM_URI", url);
        // The text/html answer is rejected: ERROR names the URL and the cache folder stays empty.
        assertEquals(url, sent("AudioCache.broadcast.ERROR", "FILE"));
        assertEquals(CacheState.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertEquals(0, new File(service.getCacheFolder()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = base + "tone.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        String path = service.getPath(url);
        start("DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertEquals(path, sent("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertFalse(service.isCached(url));
        // After a delete the state is READY again, not DOWNLOADED.
        assertEquals(CacheState.READY, service.getStatus(url));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = base + "slow.mp3";
        // The download is started by hand rather than through runStartedServices, so the worker
        // intent the service starts can run on a thread of its own.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
        // The next started intent is the one the service started for FileDownloader.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // A separate thread is needed because the server holds the body mid-way, and the test must
        // cancel while the transfer is stuck.
        Thread transfer = new Thread(() -> downloader.onHandleIntent(request));
        transfer.start();
        // Waits up to 10 seconds for the first part, so the download is known to be under way
        // before it is cancelled.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        service.cancelDownload(url);
        // The intent started by cancelDownload is handed to the running downloader instance
        // through onStartCommand rather than run as a new worker.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Only now is the rest of the body released; join then waits for the transfer thread to
        // end.
        secondChunkAllowed.countDown();
        transfer.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        // A cancelled download leaves no file in the cache folder.
        assertEquals(0, new File(service.getCacheFolder()).list().length);
    }

    @Test
    public void saveThenLoadRoundTripsTheItems() {
        String url = base + "tone.mp3";
        // Items are set directly, with no download, before they are saved.
        service.setItem(url, 42, CacheState.PAUSED);
        service.setPath(url, "/music/tone.mp3");
        service.setDownloaded(url, true);
        start("SAVE_CACHE", "FILENAME", "x.dat");
        assertEquals("x.dat", sent("AudioCache.broadcast.SAVED", "FILENAME"));
        // The service is destroyed and rebuilt, so the values checked below can only come from the
        // saved file x.dat.
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();

        start("LOAD_CACHE", "FILENAME", "x.dat");
        assertEquals("x.dat", sent("AudioCache.broadcast.LOADED", "FILENAME"));
        CacheItem item = service.getItem(url);
        assertEquals(42, item.progress);
        assertEquals(CacheState.PAUSED, item.state);
        assertEquals("/music/tone.mp3", item.path);
        assertTrue(item.downloaded);
    }

    @Test
    public void queueFileSavesTheLoadedFileBeforeLoadingAnother() {
        String url = base + "tone.mp3";
        start("LOAD_CACHE", "FILENAME", "a.dat");
        // Marks a URL while a.dat is the loaded file, so it belongs to a.dat's state.
        service.setStatus(url, CacheState.QUEUED);
        service.queueFile("b.dat");
        // queueFile first starts AudioCacheSaver for the file already loaded, a.dat.
        Intent first = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), first.getComponent().getClassName());
        assertEquals("a.dat", first.getStringExtra(P + "extra.FILENAME"));
        runStartedServices();
        assertEquals("b.dat", sent("AudioCache.broadcast.LOADED", "FILENAME"));
        // After b.dat is loaded, the URL from a.dat's state is gone.
        assertFalse(service.contains(url));

        service.queueFile("a.dat");
        runStartedServices();
        // Queueing a.dat again reloads its saved state, in which the URL is QUEUED.
        assertEquals(CacheState.QUEUED, service.getStatus(url));
    }
}
