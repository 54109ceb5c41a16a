package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. Unlike the success paths, it starts no playback.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    private final Audio276436 owner;

    TrackInfoErrorRunnable(Audio276436 activity)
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
