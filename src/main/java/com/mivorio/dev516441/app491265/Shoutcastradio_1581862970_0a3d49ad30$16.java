package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862970_0a3d49ad30$16 implements InfoCallback {
   final Shoutcastradio_1581862970_0a3d49ad30 outer;
   final AudioItem audioItem;

   Shoutcastradio_1581862970_0a3d49ad30$16(Shoutcastradio_1581862970_0a3d49ad30 activity, AudioItem item) {
      this.outer = activity;
      this.audioItem = item;
   }

   /**
    * Replaces dialog 3 with dialog 2, showing the item's own title and description with the
    * returned metadata, or with empty fields when there is none.
    */
   @Override
   public final void onInfoLoaded(TrackMetadata metadata) {
      this.outer.removeDialog(3);
      Shoutcastradio_1581862970_0a3d49ad30.access$5200(this.outer);
      this.outer.trackInfoTitle = this.audioItem.title;
      if(metadata != null) {
         this.outer.trackInfoArtist = metadata.artist;
         this.outer.trackInfoAlbum = metadata.album;
         this.outer.trackInfoYear = metadata.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared, because this path has no Shoutcast data.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.audioItem.description;
      Shoutcastradio_1581862970_0a3d49ad30.access$5000(this.outer);
      // The flag is set before dialog 2 opens so that code run from showDialog sees the track-info
      // state.
      this.outer.showingTrackInfo = true;
      Shoutcastradio_1581862970_0a3d49ad30.access$5400(this.outer);
      this.outer.showDialog(2);
   }
}
