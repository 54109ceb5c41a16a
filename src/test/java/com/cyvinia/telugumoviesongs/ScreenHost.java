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
}
