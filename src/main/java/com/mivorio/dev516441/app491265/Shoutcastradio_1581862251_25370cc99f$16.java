/*
 * Fills the activity's track-info fields for the captured AudioItem once metadata arrives, after
 * removing dialog 3, and then shows dialog 2. Title and description always come from the item;
 * artist, album and year come from the metadata, or become empty strings when it is null, and the
 * shoutcast field is always cleared.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862251_25370cc99f$16 implements InfoCallback {
    final Shoutcastradio_1581862251_25370cc99f activity;
    final AudioItem val$a;

    Shoutcastradio_1581862251_25370cc99f$16(final Shoutcastradio_1581862251_25370cc99f activity, final AudioItem item) {
        this.activity = activity;
        this.val$a = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.val$a.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$a.description;
        this.activity.updateTrackDisplay();
        // The fields and showingTrackInfo are set before refreshDialogState and showDialog so both
        // see the new values.
        this.activity.showingTrackInfo = true;
        this.activity.refreshDialogState();
        this.activity.showDialog(2);
    }
}
