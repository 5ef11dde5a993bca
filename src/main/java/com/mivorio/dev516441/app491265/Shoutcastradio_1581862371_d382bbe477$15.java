/*
 * Listener that takes the result of a track-info download for one AudioItem and passes it on to
 * the activity that created it.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862371_d382bbe477$15 implements ShoutcastInfoTask.DownloadListener {

	// Synthetic field
	final Shoutcastradio_1581862371_d382bbe477 this$0;
	// Synthetic field
	final AudioItem val$item;

	Shoutcastradio_1581862371_d382bbe477$15(
			Shoutcastradio_1581862371_d382bbe477 activity,
			AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		this$0.showTrackInfo(val$item, track);
	}

	@Override
	public final void onDownloadFailed(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other failures are
		// ignored.
		if ((errorCode == -3) || (errorCode == -1))
			this$0.lastBadHtml = html;
	}
}
