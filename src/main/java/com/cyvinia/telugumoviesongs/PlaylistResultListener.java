package com.cyvinia.telugumoviesongs;

/**
 * Passes playlist results for one track back to the activity.
 */
final class PlaylistResultListener implements ShoutcastInfoTask.Listener {
    final Audio276439 activity;

    final AudioItem audioItem;

    /**
     * Constructor.
     * @param _activity Our parent Activity.
     * @param item Data for the track.
     */
    PlaylistResultListener(Audio276439 _activity,
            AudioItem item) {
        this.activity = _activity;
        this.audioItem = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.audioItem, info);
    }

    @Override
    public final void onDownloadError(String description, int errorType) {
        // Only error types -3 and -1 record the description in lastBadHtml; all other types are
        // ignored.
        switch (errorType) {
        case -3:
        case -1:
            // Remember the description of these errors.
            activity.lastBadHtml = description;
            break;
        }
    }
}
