package com.cyvinia.telugumoviesongs;

final class Audio276440$16 implements ShoutcastInfoTask.Listener {

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {

		this$0.showTrackInfo(val$ai, info);
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {

		// Remember the URL for these error codes
		switch (errorCode) {

		// Codes -3 and -1 both record the URL in lastBadHtml; any other code is ignored.
		case -3:
			{
				this$0.lastBadHtml = url;
				break;
			}

		case -1:
			{
				this$0.lastBadHtml = url;
				break;
			}
		}
	}

	final Audio276440    this$0;
	final AudioItem				val$ai;

	Audio276440$16(Audio276440 this$0, AudioItem pAi)
	{
		this.this$0 = this$0;
		val$ai = pAi;
	}
}
