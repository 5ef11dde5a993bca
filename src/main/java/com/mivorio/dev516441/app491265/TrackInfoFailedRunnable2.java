/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 * The track-info fields are left unchanged.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class TrackInfoFailedRunnable2 implements Runnable {
    final Shoutcastradio_1581862193_bec14c72c6 owner;

    TrackInfoFailedRunnable2(Shoutcastradio_1581862193_bec14c72c6 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
