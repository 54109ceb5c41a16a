/*
 * Bridges a ShoutcastInfoTask for one item back to the Audio276429 activity. Successful info goes
 * to showTrackInfo, and a failed download only records the URL for certain error codes.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276429TrackInfoDownloadListener implements ShoutcastInfoTask.Listener {
    final Audio276429 activity;
    final AudioItem item;

    Audio276429TrackInfoDownloadListener(Audio276429 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override // com.cyvinia.telugumoviesongs.ShoutcastInfoTask.Listener
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        // The item is passed along so the activity knows which entry the info belongs to.
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override // com.cyvinia.telugumoviesongs.ShoutcastInfoTask.Listener
    public final void onDownloadError(String url, int responseCode) {
        // Only codes -3 and -1 keep the stream URL in lastBadHtml. Other error codes are
        // ignored.
        switch (responseCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
