/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * in its place.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class Radio258859$18 implements Runnable {
	final Radio258859 owner;
	Radio258859$18(Radio258859 radio258859) {
		owner = radio258859;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
