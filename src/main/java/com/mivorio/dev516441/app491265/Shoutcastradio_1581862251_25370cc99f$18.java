/*
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Shoutcastradio_1581862251_25370cc99f$18 implements Runnable {
    final Shoutcastradio_1581862251_25370cc99f activity;

    Shoutcastradio_1581862251_25370cc99f$18(final Shoutcastradio_1581862251_25370cc99f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
