package com.cyvinia.telugumoviesongs;

/**
 * Passes HTML task results for one item to the activity. Messages other than -3 and -1 are
 * ignored.
 */
final class AudioItemResultCallback
        implements ShoutcastInfoTask.Listener {

    final Audio276436 owner;

    final AudioItem item;

    AudioItemResultCallback(Audio276436 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Stores the given URL on the activity for the message types -3 and -1.
     *
     * @param url
     * @param messageType
     */
    @Override
    public final void onDownloadError(String url, int messageType) {
        switch (messageType) {
            case -3:
            case -1:
                // A later -3 or -1 message overwrites the URL stored by an earlier one.
                this.owner.lastBadHtml = url;
                break;
        }
    }
}
