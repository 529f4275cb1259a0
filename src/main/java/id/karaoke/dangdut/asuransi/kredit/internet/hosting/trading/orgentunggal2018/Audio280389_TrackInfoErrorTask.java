/*
 * Runnable for a failed track info lookup on the activity. It uses the UI toolkit, so it must run
 * on the main thread, and it leaves the activity's track info fields unchanged.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class Audio280389_TrackInfoErrorTask implements Runnable
{
	final Audio280389 audio;
	
	Audio280389_TrackInfoErrorTask( Audio280389 audio )
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		// Closes the progress dialog. On error only a toast is shown, never dialog 2.
		audio.removeDialog(3); // track info progress dialog
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
