package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862970_0a3d49ad30$17 implements Runnable {
   final Shoutcastradio_1581862970_0a3d49ad30 outer;
   final AudioItem audioItem;

   Shoutcastradio_1581862970_0a3d49ad30$17(Shoutcastradio_1581862970_0a3d49ad30 activity, AudioItem item) {
      this.outer = activity;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Shoutcastradio_1581862970_0a3d49ad30.access$5200(this.outer);
      Shoutcastradio_1581862970_0a3d49ad30.access$5400(this.outer);
      this.outer.trackInfoTitle = this.audioItem.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.audioItem.description;
      Shoutcastradio_1581862970_0a3d49ad30.access$5000(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
