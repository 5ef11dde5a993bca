/*
 * When track metadata arrives, fills the outer object's track-info fields from the item and the
 * metadata, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581863147_cfbec9b82b$16 implements InfoCallback
{
	final /* synthetic */ Shoutcastradio_1581863147_cfbec9b82b outer;
	final /* synthetic */ AudioItem item;

	Shoutcastradio_1581863147_cfbec9b82b$16(Shoutcastradio_1581863147_cfbec9b82b p1, AudioItem i) {
		this.outer = p1;
		this.item = i;
		return;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata metadata) {
		this.outer.removeDialog(3);
		Shoutcastradio_1581863147_cfbec9b82b.access$5200(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// With null metadata, artist, album and year are set to empty strings, so values from an
		// earlier track are not kept.
		if (metadata != null) {
			this.outer.trackInfoArtist = metadata.artist;
			this.outer.trackInfoAlbum = metadata.album;
			this.outer.trackInfoYear = metadata.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path, and showingTrackInfo is set before
		// dialog 2 is shown.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Shoutcastradio_1581863147_cfbec9b82b.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		Shoutcastradio_1581863147_cfbec9b82b.access$5400(this.outer);
		this.outer.showDialog(2);
		return;
	}
}
