/*
 * Dismisses dialog 3 on the activity and shows a long toast saying the track information could not
 * be fetched.
 */
package com.mivorio.dev516441.app491265;

import android.widget.Toast;

final class ShowTrackInfoFailureRunnable implements Runnable
{

	final Radio115025 radio;						// containing Activity
	
	// --------------------------------------------------------------------------------------------

	ShowTrackInfoFailureRunnable(Radio115025 radio)
	{

		this.radio = radio;
	
	}

	// interface Runnable -----------------------------------------------------

	@Override public final void run()
	{

		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
	}

}
