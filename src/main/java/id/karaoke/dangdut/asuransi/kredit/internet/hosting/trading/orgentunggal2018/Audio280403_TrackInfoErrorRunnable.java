/*
 * Runnable that reports a failed track info lookup on the Audio280403 screen by removing dialog 3
 * and showing a long toast with unable_to_get_track_info.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class Audio280403_TrackInfoErrorRunnable implements Runnable {
	final Audio280403 owner;
	
	Audio280403_TrackInfoErrorRunnable(Audio280403 owner) { this.owner = owner; }
	
	@Override
	public final void run() {
		// The dialog is closed and only a toast is shown, with no track info.
		this.owner.removeDialog(3);	
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
