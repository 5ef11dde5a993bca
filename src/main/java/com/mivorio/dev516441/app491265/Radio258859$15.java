/*
 * Download listener tied to one Radio258859 and one AudioItem: a resolved track goes to an owner
 * accessor along with the item, and on error the text is kept in lastBadHtml only for status codes
 * -3 and -1.
 */
package com.mivorio.dev516441.app491265;

final class Radio258859$15 implements ShoutcastInfoTask.DownloadListener {
	final Radio258859 owner;
	final AudioItem item;
	Radio258859$15(Radio258859 radio258859, AudioItem item) {
		owner = radio258859;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		Radio258859.access$3100(owner, item, track);
	}

	@Override
	public final void onError(String text, int httpStatus) {
		if(httpStatus == -3 || httpStatus == -1) {
			owner.lastBadHtml = text;
		}
	}
}
