package com.cyvinia.telugumoviesongs;

import android.app.Activity;
import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. Unlike the success paths, it starts no playback.
 * Used by Audio276436, Audio276439 and Audio276441.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    private final Activity owner;

    TrackInfoErrorRunnable(Activity activity)
    {
        owner = activity;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
