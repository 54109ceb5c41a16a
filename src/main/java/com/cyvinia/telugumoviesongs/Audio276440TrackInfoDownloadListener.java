/*
 * Passes the outcome of a Shoutcast info download to the activity: a success shows the info for
 * the stored item, and error codes -3 or -1 store the URL in the activity's lastBadHtml.
 */
package com.cyvinia.telugumoviesongs;

final class Audio276440TrackInfoDownloadListener implements ShoutcastInfoTask.Listener {

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {

		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {

		// Remember the URL for these error codes
		switch (errorCode) {

		// Any other error code leaves lastBadHtml as it was.
		case -3:
			{
				activity.lastBadHtml = url;
				break;
			}

		case -1:
			{
				activity.lastBadHtml = url;
				break;
			}
		}
	}

	final Audio276440    activity;
	final AudioItem				item;

	Audio276440TrackInfoDownloadListener(Audio276440 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
