/*
 * Shows track info without any metadata lookup: closes dialog 3, sets title and description from
 * the item, blanks the other fields and opens dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Radio171543$17 implements Runnable
{

    final Radio171543 radio;
    final AudioItem item;

    Radio171543$17(Radio171543 radio, AudioItem audioItem)
    {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.showTrackInfoOnPlatform();
        // Here the in-app or platform display call comes before the fields are reassigned, unlike
        // the metadata callback.
        radio.showTrackInfoInAppOrOnPlatform();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateShowingTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
