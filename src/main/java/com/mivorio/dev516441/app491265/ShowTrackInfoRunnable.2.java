/*
 * Shows the track info dialog for an item using only the item's own title and description. It
 * closes progress dialog 3, blanks the artist, album, year and shoutcast fields, refreshes the
 * fields, then opens dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio258856 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio258856 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3); // track info progress dialog
        Radio258856.hideTrackInfoProgress(this.radio);
        Radio258856.resetTrackInfoState(this.radio);
        this.radio.trackTitle = this.item.title;
        // Blanked so that values from a track shown earlier do not appear in this dialog.
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio258856.refreshTrackInfoFields(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2); // track info dialog
    }

}
