/*
 * Failure path of a track info lookup: dialog 3 is removed and a long toast is shown, while the
 * activity's track info fields keep their earlier values.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class Audio280398_TrackInfoErrorRunnable implements Runnable {
    final Audio280398 owner;

    Audio280398_TrackInfoErrorRunnable(Audio280398 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
