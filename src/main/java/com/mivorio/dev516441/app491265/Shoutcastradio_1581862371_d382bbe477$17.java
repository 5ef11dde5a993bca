/*
 * Runnable that shows the track-info dialog using only the item's title and description, with
 * artist, album, year and trackInfoShoutcast left empty.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862371_d382bbe477$17 implements Runnable {
	final Shoutcastradio_1581862371_d382bbe477 this$0;
	// Synthetic field
	final AudioItem val$item;

	Shoutcastradio_1581862371_d382bbe477$17(
			Shoutcastradio_1581862371_d382bbe477 activity,
			AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Shoutcastradio_1581862371_d382bbe477.resetTrackInfo(this$0);
		// Here the layout is updated before the fields are filled and before trackInfoShowing
		// becomes true.
		Shoutcastradio_1581862371_d382bbe477.updateTrackInfoLayout(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Shoutcastradio_1581862371_d382bbe477.refreshTrackInfoViews(this$0);
		this$0.trackInfoShowing = true;
		this$0.showDialog(2);
	}
}
