/*
 * Passes the result of a Shoutcast info fetch for one audio item back to the activity: success
 * shows the info for that item, and error codes -3 or -1 store the failing URL in the activity's
 * lastBadHtml.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276438TrackInfoDownloadListener implements ShoutcastInfoTask.Listener {
    Audio276438TrackInfoDownloadListener(Audio276438 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }
    
    @Override
    public final void onDownloadError(String url, int responseCode) {
        // Only codes -3 and -1 keep the stream URL on the activity. All other codes are
        // ignored.
        switch (responseCode) {
            default:
                break;
            case -3:
            case -1: {
                audio.lastBadHtml = url;
                break;
            }
        }
    }
    final Audio276438 audio;
    final AudioItem item;
}
