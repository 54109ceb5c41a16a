package com.cyvinia.telugumoviesongs;

final class BadHtmlResultListener implements ShoutcastInfoTask.Listener {
	final Audio276433 audio;
	final AudioItem item;

	BadHtmlResultListener(Audio276433 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onDownloadError(final String url, final int error) {
		// Only error codes -3 and -1 keep the stream URL in lastBadHtml. All other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
		}
	}
}
