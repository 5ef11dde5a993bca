/*
 * Closes progress dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio115030 radio;

    TrackInfoErrorRunnable(Radio115030 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3); // track info progress dialog
        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
