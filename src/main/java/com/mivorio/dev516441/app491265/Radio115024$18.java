/*
 * Handles a failed track-info request by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Radio115024$18 implements Runnable {
    final Radio115024 radio;

    Radio115024$18(Radio115024 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
