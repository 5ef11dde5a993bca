/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Shoutcastradio_1581862549_2083248e76$18 implements Runnable
{
    final Shoutcastradio_1581862549_2083248e76 outer;

    Shoutcastradio_1581862549_2083248e76$18(final Shoutcastradio_1581862549_2083248e76 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
