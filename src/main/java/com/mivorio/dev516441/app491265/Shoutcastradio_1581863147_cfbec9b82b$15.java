/*
 * Forwards a track-info download result to the outer object for the item it was created with, and
 * keeps the fetched page text for some status codes.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581863147_cfbec9b82b$15 implements TrackInfoDownloader.DownloadListener
{
	final /* synthetic */ Shoutcastradio_1581863147_cfbec9b82b outer;
	final /* synthetic */ AudioItem item;

	Shoutcastradio_1581863147_cfbec9b82b$15(Shoutcastradio_1581863147_cfbec9b82b p1, AudioItem i) {
		this.outer = p1;
		this.item = i;
		return;
	}

	@Override
	public final void onResult(TrackInfoResult trackInfo) {
		Shoutcastradio_1581863147_cfbec9b82b.access$3100(this.outer, this.item, trackInfo);
		return;
	}

	@Override
	public final void onStatus(String page, int resultCode) {
		// Only codes -3 and -1 store the page; any other code leaves lastFetchedHtml unchanged.
		if ( resultCode == -3 || resultCode == -1 ) {
			this.outer.lastFetchedHtml = page;
		}
		return;
	}
}
