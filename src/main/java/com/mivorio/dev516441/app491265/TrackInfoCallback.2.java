/*
 * Fills the track info fields from received metadata and the item, then opens dialog 2. Progress
 * dialog 3 is closed first. The item always supplies the title and description, and the shoutcast
 * field is always blanked.
 */
package com.mivorio.dev516441.app491265;

final class TrackInfoCallback implements InfoCallback {
    final Radio258856 radio;
    final AudioItem item;

    TrackInfoCallback(Radio258856 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // Track info received for the item; metadata may be null
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {     
        this.radio.removeDialog(3); // track info progress dialog
        Radio258856.hideTrackInfoProgress(this.radio);
        this.radio.trackTitle = this.item.title;
        // With null metadata, artist, album and year are left empty rather than keeping earlier
        // values.
        if (metadata != null) {
            this.radio.trackArtist = metadata.artist;
            this.radio.trackAlbum = metadata.album;
            this.radio.trackYear = metadata.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio258856.refreshTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        Radio258856.resetTrackInfoState(this.radio);
        this.radio.showDialog(2); // track info dialog
    }

}
