package com.cyvinia.telugumoviesongs;

/**
 * Passes playlist results for one track back to the activity.
 */
final class PlaylistResultListener implements ShoutcastInfoTask.Listener {
    final Audio276439 activity;

    final AudioItem audioItem;

    /**
     * Constructor.
     * @param activity Our parent Activity.
     * @param item Data for the track.
     */
    PlaylistResultListener(Audio276439 activity,
            AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.audioItem, info);
    }

    @Override
    public final void onDownloadError(String url, int errorType) {
        // Only error types -3 and -1 record the stream URL in lastBadHtml; all other types are
        // ignored.
        switch (errorType) {
        case -3:
        case -1:
            // Remember the URL of these errors.
            activity.lastBadHtml = url;
            break;
        }
    }
}
