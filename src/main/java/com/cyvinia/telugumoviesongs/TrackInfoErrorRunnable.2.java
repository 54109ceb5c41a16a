package com.cyvinia.telugumoviesongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
  final Audio276439 activity;

  /**
   * Constructor.
   * @param _activity Our parent Activity.
   */
  TrackInfoErrorRunnable(Audio276439 _activity) {
    activity = _activity;
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
