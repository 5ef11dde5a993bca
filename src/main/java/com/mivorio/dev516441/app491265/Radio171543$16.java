/*
 * Handles loaded track metadata: closes dialog 3, fills radio's track-info fields from the item
 * and the metadata, and then opens dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Radio171543$16 implements InfoCallback
{

    final Radio171543 radio;
    final AudioItem item;

    Radio171543$16(Radio171543 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata trackMetadata)
    {
        radio.removeDialog(3);
        radio.showTrackInfoOnPlatform();
        radio.trackInfoTitle = item.title;
        if(trackMetadata != null)
        {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        } else
        {
            // Null metadata blanks these fields instead of keeping values from a previous track.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields, including the blank Shoutcast one, are assigned before this update and
        // before the flag is set.
        radio.updateShowingTrackInfo();
        radio.showingTrackInfo = true;
        radio.showTrackInfoInAppOrOnPlatform();
        radio.showDialog(2);
    }
}
