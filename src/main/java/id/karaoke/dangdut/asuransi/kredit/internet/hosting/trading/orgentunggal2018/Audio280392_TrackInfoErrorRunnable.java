/*
 * Runnable for a failed track info lookup on the activity. It leaves the track info fields as they
 * were and does not open dialog 2.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class Audio280392_TrackInfoErrorRunnable implements Runnable
{
	final Audio280392 owner;
	
	Audio280392_TrackInfoErrorRunnable(Audio280392 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		// Removes dialog 3 before showing the long failure toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
