/*
 * Shows the track-info dialog filled only from an AudioItem's title and description, with the
 * artist, album, year and stream fields left blank.
 */
package com.cyvinia.telugumoviesongs;

final class TrackInfoFallbackRunnable implements Runnable {
  final Audio276439 activity;

  final AudioItem audioItem;

  /**
   * Constructor.
   * @param activity Our parent Activity.
   * @param item Data for the track.
   */
  TrackInfoFallbackRunnable(Audio276439 activity, AudioItem item) {
    this.activity = activity;
    audioItem = item;
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    // Dialog 3 is removed and the loader and pending item are cleared before the fields are
    // filled. showDialog(2) comes last so the dialog reads the filled fields.
    activity.removeDialog(3);
    activity.trackInfoLoader = null;
    activity.pendingTrackItem = null;
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
