/*
 * Fills the radio's track-info fields once metadata for an item arrives, removing dialog 3 before
 * and showing dialog 2 after. Title and description always come from the AudioItem. Artist, album
 * and genre come from the metadata, or are empty strings when it is null, and lyrics are always
 * cleared.
 */
package com.mivorio.dev516441.app491265;

final class Radio115024$16 implements InfoCallback {
    final Radio115024 radio;
    final AudioItem item;

    Radio115024$16(Radio115024 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata track) {
        radio.removeDialog(3);
        Radio115024.access$5200(radio);
        radio.trackInfoTitle = this.item.title;
        if(track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoGenre = track.genre;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoGenre = "";
        }
        radio.trackInfoLyrics = "";
        radio.trackInfoDescription = this.item.description;
        Radio115024.access$5000(radio);
        // trackInfoReady is set only after every field is filled and access$5000 has run.
        radio.trackInfoReady = true;
        Radio115024.access$5400(radio);
        radio.showDialog(2);
    }
}
