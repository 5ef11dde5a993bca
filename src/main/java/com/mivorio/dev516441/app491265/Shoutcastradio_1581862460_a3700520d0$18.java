/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info string, using
 * the outer object as the Context.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Shoutcastradio_1581862460_a3700520d0$18 implements Runnable {
    final /* synthetic */ Shoutcastradio_1581862460_a3700520d0 this$0;

    Shoutcastradio_1581862460_a3700520d0$18(Shoutcastradio_1581862460_a3700520d0 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
