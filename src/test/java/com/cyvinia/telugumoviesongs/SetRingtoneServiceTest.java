/*
 * Tests that SetRingtoneService, given an audio item, an asset folder and a ringtone type, makes
 * the bundled track the system notification sound and reports the result by broadcast. setSound
 * starts the service with those three extras, runs its work on the test thread, and returns the
 * last broadcast action with the shared prefix removed. The success test compares the asset's
 * bytes with the bytes behind the new default URI. The failure test checks that an unreadable
 * track gives ERROR and leaves no default.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the extra keys and the broadcast actions; setSound strips it, so an action
     * of P + "RINGTONE_SET" comes back as "RINGTONE_SET".
     */
    private static final String P = "com.cyvinia.telugumoviesongs.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String setSound(String url) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(url, "One", null, "asset"))
                .putExtra(P + "AUDIO_FOLDER", "Audio276421")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // create() followed by handleIntent() runs the service's work synchronously, so its
        // broadcasts are recorded before the next line reads them.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast counts; if none was sent, get(-1) throws an
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1).getAction().substring(P.length());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, and each pass copies exactly the n bytes it filled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsABundledTrackAsTheNotificationSound() throws Exception {
        assertEquals("RINGTONE_SET", setSound("tone_440.ogg"));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // A byte-for-byte comparison proves that the content behind the default URI is the asset
        // itself, not merely that some URI was set.
        assertArrayEquals(read(app.getAssets().open("Audio276421/tone_440.ogg")), read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void reportsATrackItCannotRead() {
        assertEquals("ERROR", setSound("missing.ogg"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
