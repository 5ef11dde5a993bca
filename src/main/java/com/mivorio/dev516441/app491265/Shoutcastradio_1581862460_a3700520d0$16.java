/*
 * Callback for one AudioItem: when metadata arrives it closes dialog 3, fills the outer object's
 * trackInfo fields from the item and the metadata, rebuilds the info string, and shows dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862460_a3700520d0$16 implements InfoCallback {
    final /* synthetic */ Shoutcastradio_1581862460_a3700520d0 this$0;
    final /* synthetic */ AudioItem val$item;

    Shoutcastradio_1581862460_a3700520d0$16(Shoutcastradio_1581862460_a3700520d0 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoReceived(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoReturned();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata sets artist, album and year to empty strings, so no values from an earlier
        // track remain.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The string is rebuilt only after every field is set, and before showingTrackInfo and
        // showDialog(2).
        this.this$0.updateTrackInfoString();
        this.this$0.showingTrackInfo = true;
        this.this$0.removeTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
