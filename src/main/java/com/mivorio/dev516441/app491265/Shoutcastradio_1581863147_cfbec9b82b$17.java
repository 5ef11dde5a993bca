/*
 * Fills the track-info fields from the item alone, leaving artist, album, year and shoutcast
 * empty, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581863147_cfbec9b82b$17 implements Runnable
{
	final /* synthetic */ Shoutcastradio_1581863147_cfbec9b82b outer;
	final /* synthetic */ AudioItem item;

	Shoutcastradio_1581863147_cfbec9b82b$17(Shoutcastradio_1581863147_cfbec9b82b p1, AudioItem i) {
		this.outer = p1;
		this.item = i;
		return;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Shoutcastradio_1581863147_cfbec9b82b.access$5200(this.outer);
		// Unlike the metadata callback, access$5400 runs here before the fields are filled rather
		// than after them.
		Shoutcastradio_1581863147_cfbec9b82b.access$5400(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Shoutcastradio_1581863147_cfbec9b82b.access$5000(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
		return;
	}
}
