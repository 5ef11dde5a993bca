/*
 * Runnable that fills the owner's track info with only the item's title and description, leaves
 * every other field empty, and switches from dialog 3 to dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Radio258859$17 implements Runnable {
	final Radio258859 owner;
	final AudioItem item;
	Radio258859$17(Radio258859 radio258859, AudioItem item) {
		owner = radio258859;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio258859.access$5200(owner);
		// Unlike the metadata callback, this accessor runs before the fields are set and before
		// showingTrackInfo becomes true.
		Radio258859.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio258859.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
