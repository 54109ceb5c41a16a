package com.cyvinia.telugumoviesongs;

/**
 * Shows the info dialog with only the track's title and description when no track info can be
 * used.
 */
final class TrackInfoFallbackRunnable implements Runnable {
  final Audio276439 activity;

  final AudioItem audioItem;

  /**
   * Constructor.
   * @param _activity Our parent Activity.
   * @param item Data for the track.
   */
  TrackInfoFallbackRunnable(Audio276439 _activity, AudioItem item) {
    activity = _activity;
    audioItem = item;
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    // Called before the fields are filled and before showingTrackInfo is set.
    activity.refreshTrackInfoState();
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
