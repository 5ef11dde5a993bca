/*
 * Shows track info for one audio item using only its title and description: it removes dialog 3,
 * clears the info task and item, blanks the artist, album, year and shoutcast fields, then opens
 * dialog 2.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862970_0a3d49ad30$17 implements Runnable {
   final Shoutcastradio_1581862970_0a3d49ad30 activity;
   final AudioItem audioItem;

   Shoutcastradio_1581862970_0a3d49ad30$17(Shoutcastradio_1581862970_0a3d49ad30 activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Shoutcastradio_1581862970_0a3d49ad30.clearInfoTask(this.activity);
      Shoutcastradio_1581862970_0a3d49ad30.clearTrackInfoItem(this.activity);
      this.activity.trackInfoTitle = this.audioItem.title;
      // Blanks are written instead of leaving the fields alone, so values from an earlier item do
      // not show.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.audioItem.description;
      Shoutcastradio_1581862970_0a3d49ad30.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
