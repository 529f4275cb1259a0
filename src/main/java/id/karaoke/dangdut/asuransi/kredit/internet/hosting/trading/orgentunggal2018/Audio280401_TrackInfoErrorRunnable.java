/*
 * Runnable that ends a failed track info lookup on the Audio280401 screen: it removes dialog 3 and
 * then shows a long toast with the unable_to_get_track_info text.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audio280401_TrackInfoErrorRunnable  implements Runnable {
		public final void run()
		{
			outer.removeDialog(3);

			// outer serves as the Context. Toast needs a Looper thread, normally the main thread.
			Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
			toast.show();
		}

		final Audio280401          outer;

		Audio280401_TrackInfoErrorRunnable(Audio280401 audio)
		{
			super();
			outer = audio;
		}
}
