/*
 * Fills the activity's track-info fields when metadata for one audio item arrives, then opens
 * dialog 2 to show them, after removing dialog 3 and clearing the info task.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862970_0a3d49ad30$16 implements InfoCallback {
   final Shoutcastradio_1581862970_0a3d49ad30 activity;
   final AudioItem audioItem;

   Shoutcastradio_1581862970_0a3d49ad30$16(Shoutcastradio_1581862970_0a3d49ad30 activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
   }

   @Override
   public final void onInfoLoaded(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      Shoutcastradio_1581862970_0a3d49ad30.clearInfoTask(this.activity);
      this.activity.trackInfoTitle = this.audioItem.title;
      // Null metadata blanks artist, album and year instead of leaving values from an earlier
      // item.
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.audioItem.description;
      Shoutcastradio_1581862970_0a3d49ad30.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      Shoutcastradio_1581862970_0a3d49ad30.clearTrackInfoItem(this.activity);
      // Opened last, after every field and the showing flag are set.
      this.activity.showDialog(2);
   }
}
