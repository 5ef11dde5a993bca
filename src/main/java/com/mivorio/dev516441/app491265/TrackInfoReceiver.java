/*
 * Fills the owner's track-info fields when metadata arrives for an audio item, then shows dialog
 * 2. Title and description always come from the item, while artist, album and year come from the
 * metadata when it is present.
 */
package com.mivorio.dev516441.app491265;

final class TrackInfoReceiver implements TrackMetadataListener {
    final Shoutcastradio_1581862129_65878d1bbe owner;
    final AudioItem item;

    TrackInfoReceiver(Shoutcastradio_1581862129_65878d1bbe owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(final TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // Null metadata is not treated as a failure: the three fields become empty strings and
        // dialog 2 is still shown.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
