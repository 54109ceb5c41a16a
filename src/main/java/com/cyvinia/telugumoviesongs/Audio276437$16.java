package com.cyvinia.telugumoviesongs;

/**
 * Result listener bound to one AudioItem. A successful result is passed on together with that
 * item.
 */
final class Audio276437$16 implements ShoutcastInfoTask.Listener {
	final Audio276437 this$0;
	final AudioItem val$a;

	Audio276437$16(Audio276437 audio, AudioItem audioitem) {
		this$0 = audio;
		val$a = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo trackinfo2) {
		this$0.showTrackInfo(val$a, trackinfo2);
	}

	@Override
	public final void onDownloadError(String s, int i) {
		// codes -3 and -1 keep the returned snippet
		switch (i) {
		case -3:
			this$0.lastBad7Html = s;
			break;

		// Code -2 and unlisted codes leave lastBad7Html unchanged.
		case -2:
			break;

		case -1:
			this$0.lastBad7Html = s;
			break;

		default:
			break;
		}
	}
}
