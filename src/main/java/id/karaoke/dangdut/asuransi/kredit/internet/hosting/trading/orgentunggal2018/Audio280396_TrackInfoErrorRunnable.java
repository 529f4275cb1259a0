/*
 * Ends a failed track info lookup on the activity with a long unable_to_get_track_info toast. It
 * uses the UI toolkit, so it must run on the main thread.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class Audio280396_TrackInfoErrorRunnable implements Runnable {
    final Audio280396 owner;

    Audio280396_TrackInfoErrorRunnable(Audio280396 audio) {
	owner = audio;
    }

    @Override
    public final void run() {
	// This only removes dialog 3 and shows a long toast. The track fields are left unchanged.
	owner.removeDialog(3);

	Toast.makeText(owner, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
