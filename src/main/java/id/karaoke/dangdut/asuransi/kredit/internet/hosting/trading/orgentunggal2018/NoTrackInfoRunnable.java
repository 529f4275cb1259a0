/*
 * Must run on the main thread, as it touches the owner's dialogs and shows a Toast; it keeps the
 * owner for as long as it is queued.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

/**
 * Removes the loading dialog and tells the user the track info could not be fetched.
 */
final class NoTrackInfoRunnable 
implements Runnable
{
	final Audio280390 owner;
	
	NoTrackInfoRunnable(Audio280390 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3); // track info loading dialog
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
