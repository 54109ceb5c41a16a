package com.cyvinia.telugumoviesongs;

/**
 * Passes HTML task results for one item to the activity. Messages other than -3 and -1 are
 * ignored.
 */
final class AudioItemResultCallback
        implements BadHtmlTask.ResultListener {

    final Audio276436 owner;

    final AudioItem item;

    AudioItemResultCallback(Audio276436 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(HtmlResult result) {
        owner.handleHtmlResult(item, result);
    }

    /**
     * Stores the given URL on the activity for the message types -3 and -1.
     *
     * @param url
     * @param messageType
     */
    @Override
    public final void onMessage(String url, int messageType) {
        switch (messageType) {
            case -3:
            case -1:
                // A later -3 or -1 message overwrites the URL stored by an earlier one.
                this.owner.playUrl = url;
                break;
        }
    }
}
