/*
 * Runnable that closes dialog 3 and tells the user the track info could not be fetched.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Shoutcastradio_1581862371_d382bbe477$18 implements Runnable {

	// Synthetic field
	final Shoutcastradio_1581862371_d382bbe477 this$0;

	Shoutcastradio_1581862371_d382bbe477$18(
			Shoutcastradio_1581862371_d382bbe477 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
