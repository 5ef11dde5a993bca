/*
 * Callback for a Shoutcast info lookup on one audio item: a resolved track goes with that item to
 * the activity's static showResolvedTrackInfo, and an error may record the returned html in the
 * activity's lastBadHtml.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862066_5691b29c56$15 implements ShoutcastInfoTask.DownloadListener {
	
	final Shoutcastradio_1581862066_5691b29c56 activity;
	final AudioItem audioItem;
	
	Shoutcastradio_1581862066_5691b29c56$15(Shoutcastradio_1581862066_5691b29c56 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		Shoutcastradio_1581862066_5691b29c56.showResolvedTrackInfo(activity, audioItem, resolvedTrack);
	}

	@Override
	public final void onError(String html, int status) {
		// Only these two statuses keep the returned html; every other error status is ignored
		// here.
		if ((status == ShoutcastInfoTask.STATUS_NOT_SHOUTCAST) || (status == ShoutcastInfoTask.STATUS_UNREADABLE)) {
			activity.lastBadHtml = html;
			return;
		}
	}
	
}
