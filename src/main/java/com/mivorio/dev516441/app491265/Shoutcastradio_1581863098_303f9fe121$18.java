/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message instead.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Shoutcastradio_1581863098_303f9fe121$18 implements Runnable {
    final /* synthetic */ Shoutcastradio_1581863098_303f9fe121 this$0;

    Shoutcastradio_1581863098_303f9fe121$18(final Shoutcastradio_1581863098_303f9fe121 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
