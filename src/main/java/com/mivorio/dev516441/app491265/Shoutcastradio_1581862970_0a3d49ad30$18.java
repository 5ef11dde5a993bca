/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Shoutcastradio_1581862970_0a3d49ad30$18 implements Runnable {
   final Shoutcastradio_1581862970_0a3d49ad30 activity;

   Shoutcastradio_1581862970_0a3d49ad30$18(Shoutcastradio_1581862970_0a3d49ad30 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
