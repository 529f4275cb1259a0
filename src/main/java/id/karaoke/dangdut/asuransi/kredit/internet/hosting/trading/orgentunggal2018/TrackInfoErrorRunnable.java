/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable. Because of the dialog
 * and toast, it must run on the UI thread.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio280378 activity;

    TrackInfoErrorRunnable(Audio280378 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
