/*
 * Fills the outer screen's track fields for one AudioItem once its metadata arrives, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item, while artist, album and
 * year come from the metadata.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862549_2083248e76$16 implements TrackInfoCallback
{
    final Shoutcastradio_1581862549_2083248e76 outer;
    final AudioItem item;

    Shoutcastradio_1581862549_2083248e76$16(final Shoutcastradio_1581862549_2083248e76 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        // Without metadata these three fields are set to empty strings, and the Shoutcast field is
        // emptied in both cases.
        if (trackMetadata != null) {
            outer.trackArtist = trackMetadata.artist;
            outer.trackAlbum = trackMetadata.album;
            outer.trackYear = trackMetadata.year;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackDialog();
        outer.showDialog(2);
    }
}
