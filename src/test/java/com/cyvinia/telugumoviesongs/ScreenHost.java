package com.cyvinia.telugumoviesongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for a screen run in Robolectric (AppHost and the tests): a real AudioService
 * answers the screen's bindService, every service the screen starts runs until none is left, and
 * the player gets a 5-second MediaInfo for every data source (the device's part).
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    ActivityController<? extends Activity> controller;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    Activity launch(Class<? extends Activity> screen) throws Exception {
        controller = Robolectric.buildActivity(screen).setup();
        return settle();
    }

    /** Idles the main looper and runs each started service in turn, until none is left. */
    @SuppressWarnings("unchecked")
    Activity settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create().handleIntent();
            } else {
                Robolectric.buildService((Class<? extends Service>) service, intent).create().startCommand(0, 1);
            }
        }
        return controller.get();
    }

    /**
     * Recreates the screen as a configuration change does. Robolectric keeps the screens' managed
     * dialogs itself and saves none, so the platform's part is done here: the dialog shown last,
     * if it still shows, is shown again by the new screen.
     */
    Activity recreate() throws Exception {
        int id = shadowOf(controller.get()).getLastShownDialogId();
        Dialog dialog = shadowOf(controller.get()).getDialogById(id);
        boolean showing = dialog != null && dialog.isShowing();
        if (showing) {
            dialog.dismiss();
        }
        controller.recreate();
        if (showing) {
            controller.get().showDialog(id);
        }
        return settle();
    }

    String title() {
        return String.valueOf(((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle());
    }

    List<String> rows() {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_list_row_title)).getText().toString());
        }
        return rows;
    }

    String nowPlaying() {
        return ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Starts a loopback server on port 8000, the port the track data names, answering path with
     * handler; while another run holds the port it waits, a minute at most.
     */
    static HttpServer serve(String path, HttpHandler handler) throws Exception {
        for (int i = 0; ; i++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
                server.createContext(path, handler);
                server.start();
                return server;
            } catch (BindException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** Serves the stream server's files (stubs/media) on port 8000, as the stand-in does. */
    static HttpServer serveMedia() throws Exception {
        return serve("/", exchange -> {
            File file = new File("stubs/media", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
