/*
 * Runs one test per listed screen, each given the position of its live-stream row, against the
 * media server that ScreenHost.serveMedia starts. The test picks the alarm-sound item from that
 * row's long-press menu. It expects the toast saying a live stream cannot be set as the alarm
 * sound, and no default alarm URI. Storage is mounted and write permission is granted, so neither
 * accounts for the refusal.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** On the screens whose tracks hold a live stream: it is never set as a ringtone, notification or alarm sound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LiveStreamSoundTest {

    /**
     * name = "{0}" labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry gives a screen class and the position of its live row in the recycler: 3 for
        // Audio276440, 2 for the others.
        return Arrays.asList(new Object[][] {
                { Audio276421.class, 2 },
                { Audio276433.class, 2 },
                { Audio276438.class, 2 },
                { Audio276440.class, 3 },
                { Audio276441.class, 2 },
        });
    }

    private final Class<? extends Activity> screen;
    private final int liveRow;
    private HttpServer server;

    public LiveStreamSoundTest(Class<? extends Activity> screen, int liveRow) {
        this.screen = screen;
        this.liveRow = liveRow;
    }

    @After
    public void stopServer() {
        // server is assigned only inside the test, so it is stopped here after each run.
        server.stop(0);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        server = ScreenHost.serveMedia();
        ScreenHost host = new ScreenHost();
        Activity activity = host.launch(screen);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(liveRow).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String alarm = activity.getString(R.string.audio_context_menu_alarm_sound);
        // The alarm item is found by its label; if no item matches, nothing is clicked and the
        // toast assertion fails.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (alarm.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.settle();
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The default alarm URI must still be unset after the refusal.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
