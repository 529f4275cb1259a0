/*
 * Runs on the owner: it removes the owner's dialog 3 and then shows a long toast saying the track
 * info could not be got.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class TrackInfoDismisser implements Runnable {
  final Audio280399 owner;

  TrackInfoDismisser(Audio280399 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
