/*
 * Shows track info for an audio item using only its title and description. Artist, album, year and
 * the shoutcast field are set to empty strings, so no earlier track's values remain.
 */
package com.mivorio.dev516441.app491265;

final class FallbackTrackInfoRunnable2 implements Runnable {
    final Shoutcastradio_1581862193_bec14c72c6 owner;
    final AudioItem item;

    FallbackTrackInfoRunnable2(Shoutcastradio_1581862193_bec14c72c6 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the request is ended before any field is written and dialog 2 is
        // shown.
        this.owner.removeDialog(3);
        this.owner.endTrackInfoRequest();
        this.owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
