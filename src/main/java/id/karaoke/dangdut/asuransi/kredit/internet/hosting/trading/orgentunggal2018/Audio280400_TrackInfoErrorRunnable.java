/*
 * Dialog 3 is removed before the long toast, and the activity's track info fields are left
 * unchanged. It uses the UI toolkit, so it must run on the main thread.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info is unavailable.
 */
final class Audio280400_TrackInfoErrorRunnable implements Runnable {

  final Audio280400 audio;

  Audio280400_TrackInfoErrorRunnable(Audio280400 ui) {
    audio = ui;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
