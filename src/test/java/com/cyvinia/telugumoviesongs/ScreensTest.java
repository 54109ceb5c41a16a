/*
 * Runs one set of screen checks against each of the nine screen activities through ScreenHost,
 * which provides a bound AudioService, runs started services to completion and gives a 5-second
 * MediaInfo for every data source. Before each case, stubs/media is served on port 8000 and the
 * screen is launched. Interactions go through click, menu and contextMenu, each ending with
 * host.settle, so the main looper and every started service have run before anything is asserted.
 * Expected rows and texts come from the screen's own resources, looked up by name, so the same
 * checks fit each screen's track arrays.
 */
package com.cyvinia.telugumoviesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** What every screen does, through each of the nine screens as Robolectric launches it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The name pattern {0} labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { Audio276421.class },
                { Audio276429.class },
                { Audio276433.class },
                { Audio276436.class },
                { Audio276437.class },
                { Audio276438.class },
                { Audio276439.class },
                { Audio276440.class },
                { Audio276441.class },
        });
    }

    /**
     * server is stopped after every case; activity is reassigned after each settle, because settle
     * returns whatever activity the controller holds, and that changes on recreation.
     */
    private final Class<? extends Activity> screen;
    private HttpServer server;
    private ScreenHost host;
    private Activity activity;

    /**
     * Called once for each entry of screens().
     */
    public ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /**
     * Serves stubs/media on the port the track data names (waiting while another run holds it),
     * then launches the screen; the track-info tasks run on the main looper, in turn.
     */
    @Before
    public void launch() throws Exception {
        server = ScreenHost.serveMedia();
        // AsyncTasks are posted to the main looper, so they run only when settle idles it, one
        // after another.
        ShadowPausedAsyncTask.overrideExecutor(new Handler(Looper.getMainLooper())::post);
        // ScreenHost is created before launch so that the screen's bindService finds its
        // AudioService.
        host = new ScreenHost();
        activity = host.launch(screen);
    }

    @After
    public void stopServer() {
        // Frees port 8000 for the next case.
        server.stop(0);
    }

    /**
     * Looks the array up by name; for example, Audio276429 and titles give
     * R.array.Audio276429_track_titles. getIdentifier returns 0 when the name is absent, which
     * makes getStringArray throw.
     */
    private String[] array(String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + name, "array", activity.getPackageName()));
    }

    /** The rows the track arrays give: a playlist file's place holds the stream it lists. */
    private List<String> expectedRows() {
        // For types asset, playlist and titles A, B, the rows are A and Live stream.
        List<String> rows = new ArrayList<String>();
        String[] titles = array("titles");
        String[] types = array("types");
        for (int i = 0; i < titles.length; i++) {
            rows.add(types[i].equals("playlist") ? "Live stream" : titles[i]);
        }
        return rows;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Settling after each action runs the services it started and picks up the current activity.
     */
    private void click(View view) throws Exception {
        view.performClick();
        activity = host.settle();
    }

    /**
     * getChildAt counts laid-out children, so position is a child index.
     */
    private View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(position);
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        activity = host.settle();
    }

    /** The entries of a context menu (shown as a list dialog of menu items). */
    private static List<String> entries(AlertDialog menu) {
        // Each adapter item's string form is one entry, in menu order.
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            entries.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        return entries;
    }

    private void contextMenu(int position, int entry) throws Exception {
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The entry is found by its label, so the check does not depend on where the screen places
        // it; indexOf gives -1 when the label is missing.
        shadowOf(menu).clickOnItem(entries(menu).indexOf(activity.getString(entry)));
        activity = host.settle();
    }

    private String sharedText() {
        // getNextStartedActivity consumes the intent, so each share is read once.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The expected row text, the service's now-playing text and the screen's track title must all
     * agree, and play is hidden while pause shows.
     */
    private void assertPlaying(int position) {
        assertEquals(AudioService.PlayerState.Playing, host.audioService.getPlayerState());
        assertEquals(expectedRows().get(position), host.audioService.getNowPlayingText());
        assertEquals(expectedRows().get(position), host.nowPlaying());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        // The title string is looked up as the screen's simple name plus _activity_title.
        int title = activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(title), String.valueOf(((Toolbar) view(R.id.toolbar)).getTitle()));
        assertEquals(expectedRows(), host.rows());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        click(row(1));
        assertPlaying(1);
        // 5000 ms is the duration ScreenHost gives every source; it shows as 0:05 and becomes the
        // seekbar maximum.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) view(R.id.seekbar)).getMax());
    }

    @Test
    public void takesPlayerStatesOnlyFromSendersHoldingTheAppsSignaturePermission() throws Exception {
        // Collects the permission of every receiver registered for the state-changed action.
        // Exactly one receiver must exist, carrying BROADCAST_PERMISSION, and that permission must
        // be signature-level.
        List<String> permissions = new ArrayList<String>();
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.cyvinia.telugumoviesongs.broadcast.STATE_CHANGED")) {
                permissions.add(receiver.broadcastPermission);
            }
        }
        assertEquals(Arrays.asList(AudioService.BROADCAST_PERMISSION), permissions);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                host.app.getPackageManager().getPermissionInfo(AudioService.BROADCAST_PERMISSION, 0).protectionLevel);
    }

    @Test
    public void transportButtonsDriveThePlayer() throws Exception {
        click(view(R.id.play));
        assertPlaying(0);
        click(view(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, host.audioService.getPlayerState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(view(R.id.next));
        assertPlaying(1);
        click(view(R.id.prev));
        assertPlaying(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; 2000 ms shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        // settle runs the seek; activity is not reassigned, since no recreation happens here.
        host.settle();
        assertEquals(2000, host.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatPersistAcrossARelaunch() throws Exception {
        // The first repeat tap repeats the current song and the shuffle tap turns shuffle on; the
        // menu then switches repeat to all tracks.
        click(view(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(view(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        // The activity is torn down but the host and its AudioService remain, so the relaunched
        // screen's menu checks must agree with the modes the service still holds.
        host.controller.pause().stop().destroy();
        activity = host.launch(screen);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        Toolbar toolbar = (Toolbar) view(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheTrackAndRefreshes() throws Exception {
        click(row(0));
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, expectedRows().get(0)), sharedText());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, host.audioService.getPlayerState());
        // After stop there is no current track, so going to it only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Clicked without settling, so the started EXPAND can be peeked first; peeking leaves it
        // for settle to run.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(activity).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        activity = host.settle();
        assertEquals(expectedRows(), host.rows());
    }

    @Test
    public void contextMenuOffersTheTrackActionsAndShares() throws Exception {
        // The long click shows the context menu as a list dialog. Its five entries are compared in
        // order, then it is dismissed so that contextMenu opens a fresh one.
        row(0).performLongClick();
        List<String> expected = new ArrayList<String>();
        for (int entry : new int[] { R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share }) {
            expected.add(activity.getString(entry));
        }
        assertEquals(expected, entries(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, expectedRows().get(0)), sharedText());
    }

    private Dialog assertTrackInfoDialog(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title text comes from expectedRows, and the description comes from the descriptions
        // array at the same position.
        assertEquals(expectedRows().get(position), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("descriptions")[position], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        return dialog;
    }

    @Test
    public void trackInfoDialogShowsABundledTrack() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrackInfoDialog(0);
    }

    @Test
    public void recreationKeepsTheTrackInfoDialog() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
        // recreate dismisses the last dialog and shows it again in the new screen; the dialog must
        // then belong to that new activity, and the rows must be rebuilt.
        activity = host.recreate();
        assertSame(activity, assertTrackInfoDialog(0).getOwnerActivity());
        assertEquals(expectedRows(), host.rows());
    }

    @Test
    public void recreationWhileTheTrackInfoLoadsStillShowsIt() throws Exception {
        // A no-op executor drops the track-info task, so the dialog is still loading when
        // recreation happens. The main-looper executor is restored before recreate so the new
        // screen's tasks run.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(new Handler(Looper.getMainLooper())::post);
        activity = host.recreate();
        assertSame(activity, assertTrackInfoDialog(0).getOwnerActivity());
    }

    @Test
    public void ringtoneChainReachesSetRingtoneServiceOncePermissionsAreGranted() throws Exception {
        // External storage is mounted, and WRITE_SETTINGS is errored, so the screen first asks for
        // it through the confirm dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // The positive button leads to the write-settings screen; the op is then allowed, and
        // RESULT_OK is delivered as that screen's answer.
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Next, only WRITE_EXTERNAL_STORAGE is requested. Granting it and delivering the result
        // starts SetRingtoneService, which is peeked before settle runs it and sets the
        // notification sound.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        Intent intent = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        activity = host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void anotherPlaylistsPlaybackLeavesTheScreenAlone() throws Exception {
        // A one-track playlist with its own id under the screen's name; null descriptions are
        // accepted.
        Playlist other = new Playlist.PlaylistExpander(screen.getSimpleName() + "/other", "Other").addTracks(
                new String[] { "tone_440.ogg" }, new String[] { "Other" }, null, new String[] { "asset" }).build();
        String nowPlaying = host.nowPlaying();
        host.audioService.setPlaylist(other);
        // Playback of the other playlist starts in the service directly, not through the screen.
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction()), 0, 1);
        activity = host.settle();
        // The screen leaves this playback alone: its track title and play button stay as before.
        assertEquals(nowPlaying, host.nowPlaying());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Next from the screen still reaches the service, which keeps the other playlist while row
        // 0 shows as activated.
        click(view(R.id.next));
        assertTrue(row(0).isActivated());
        assertSame(other, host.audioService.getPlaylist());
        assertEquals("Other", host.audioService.getNowPlayingText());
    }
}
