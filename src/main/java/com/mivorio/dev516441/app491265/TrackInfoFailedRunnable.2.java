/*
 * Removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev516441.app491265;

final class TrackInfoFailedRunnable implements java.lang.Runnable
{
  final Shoutcastradio_1581862673_d6d1acec0d outer;

  TrackInfoFailedRunnable(final Shoutcastradio_1581862673_d6d1acec0d activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    android.widget.Toast.makeText(outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
  }
}
