/*
 * Callback that fills the activity's track-info fields for one AudioItem from loaded metadata,
 * then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862371_d382bbe477$16 implements InfoCallback {
	final Shoutcastradio_1581862371_d382bbe477 this$0;
	// Synthetic field
	final AudioItem val$item;

	Shoutcastradio_1581862371_d382bbe477$16(
			Shoutcastradio_1581862371_d382bbe477 activity,
			AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed and the fields are reset before new values go in, so nothing from an
		// earlier track remains.
		this$0.removeDialog(3);
		Shoutcastradio_1581862371_d382bbe477.resetTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;

		// With no metadata, artist, album and year become empty strings, while the title and
		// description still come from the item.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The views are refreshed only after every field is set, and trackInfoShowing is set
		// before the layout update.
		Shoutcastradio_1581862371_d382bbe477.refreshTrackInfoViews(this$0);
		this$0.trackInfoShowing = true;
		Shoutcastradio_1581862371_d382bbe477.updateTrackInfoLayout(this$0);
		this$0.showDialog(2);
	}
}
