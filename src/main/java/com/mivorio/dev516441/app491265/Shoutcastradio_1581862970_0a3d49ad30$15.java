/*
 * Receives the result of a ShoutcastInfoTask for one audio item and passes it to the activity: a
 * resolved track is shown with that item, and some failures keep the response text on the
 * activity.
 */
package com.mivorio.dev516441.app491265;

final class Shoutcastradio_1581862970_0a3d49ad30$15 implements ShoutcastInfoTask.DownloadListener {
   final Shoutcastradio_1581862970_0a3d49ad30 activity;
   final AudioItem audioItem;

   Shoutcastradio_1581862970_0a3d49ad30$15(Shoutcastradio_1581862970_0a3d49ad30 activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
   }

   @Override
   public final void onTrackResolved(ResolvedTrack track) {
      // Passes the stored item along, so the info shown matches the item the request was made for.
      Shoutcastradio_1581862970_0a3d49ad30.showResolvedTrackInfo(this.activity, this.audioItem, track);
   }

   @Override
   public final void onError(String response, int code) {
      // Only these two failures keep the response as the last bad HTML; other failures are
      // ignored.
      if(code == ShoutcastInfoTask.STATUS_NOT_SHOUTCAST || code == ShoutcastInfoTask.STATUS_UNREADABLE) {
         this.activity.lastBadHtml = response;
      }

   }
}
