package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

/**
 * Internal async task to notify of track information fetch errors.
 */
final class TrackInfoErrorTask implements Runnable {
  private final Audio280381 audio;

  public TrackInfoErrorTask(Audio280381 audio) {
    this.audio = audio;
  }

  @Override
  public void run() {
    // Only closes dialog 3 and shows a toast; the track info fields are left as they were.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
