/*
 * Passes a Shoutcast info result for item to the activity's showTrackInfo, and on a download error
 * may keep the failing URL in lastBad7Html.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276437TrackInfoDownloadListener implements ShoutcastInfoTask.Listener {
	final Audio276437 activity;
	final AudioItem item;

	Audio276437TrackInfoDownloadListener(Audio276437 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onDownloadError(String url, int responseCode) {
		// codes -3 and -1 keep the stream URL
		switch (responseCode) {
		case -3:
			activity.lastBad7Html = url;
			break;

		// Code -2 and any unlisted code leave lastBad7Html as it was.
		case -2:
			break;

		case -1:
			activity.lastBad7Html = url;
			break;

		default:
			break;
		}
	}
}
