/*
 * Failure path of a track info lookup on the activity. It ends the dialog 3 wait with a message
 * instead of opening dialog 2, and leaves the track info fields unchanged.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class Audio280388_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio280388 activity;

  Audio280388_TrackInfoErrorRunnable(Audio280388 paramAudio280388)
  {
    this.activity = paramAudio280388;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed before the message is shown; a duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
