/*
 * Fills the track-info fields when no metadata is available. It removes dialog 3, leaves artist,
 * album, genre and lyrics empty, takes title and description from the item, and shows dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Radio115024$17 implements Runnable {
    final Radio115024 radio;
    final AudioItem item;

    Radio115024$17(Radio115024 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio115024.access$5200(radio);
        // Unlike the metadata callback, access$5400 runs here before the fields are set rather
        // than after.
        Radio115024.access$5400(radio);
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoGenre = "";
        radio.trackInfoLyrics = "";
        radio.trackInfoDescription = this.item.description;
        Radio115024.access$5000(radio);
        radio.trackInfoReady = true;
        radio.showDialog(2);
	}
}
