package com.mivorio.dev516441.app491265;

/**
 * Fills the track info fields from the metadata and shows dialog 2, after dismissing dialog 3.
 */
final class Shoutcastradio_1581862066_5691b29c56$16 implements InfoCallback {

	final Shoutcastradio_1581862066_5691b29c56 this$0;
	final AudioItem val$item;

	Shoutcastradio_1581862066_5691b29c56$16(Shoutcastradio_1581862066_5691b29c56 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata trackMetadata) {
		this$0.removeDialog(3);
		Shoutcastradio_1581862066_5691b29c56.access$5200(this$0);

		this$0.trackInfoTitle = val$item.title;
		// Null metadata still shows the dialog, with empty artist, album and year.
		if(trackMetadata != null) {
			this$0.trackInfoArtist = trackMetadata.artist;
			this$0.trackInfoAlbum = trackMetadata.album;
			this$0.trackInfoYear = trackMetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Shoutcastradio_1581862066_5691b29c56.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Shoutcastradio_1581862066_5691b29c56.access$5400(this$0);
		this$0.showDialog(2);
		return;
	}

}
