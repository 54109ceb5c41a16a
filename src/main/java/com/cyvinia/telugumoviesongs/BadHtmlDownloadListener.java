package com.cyvinia.telugumoviesongs;

final class BadHtmlDownloadListener implements ShoutcastInfoTask.Listener {

    BadHtmlDownloadListener(Audio276441 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }
    public final void onShoutcastInfo(ShoutcastInfo info) {
        outer.showTrackInfoDialog(item, info);
    }

    /**
     * Codes -1 and -3 keep the stream URL on the activity. Code -2 and any other code are
     * ignored.
     */
    public final void onDownloadError(final String url, int code) {
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
            break;
        case -2:
        }
    }

    private final Audio276441 outer;
    private final AudioItem item;
}
