/*
 * Failure path of a track info lookup: dialog 3 is removed before the long
 * unable_to_get_track_info toast is shown, and no track info field changes.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

/**
 * Toast.show needs a Looper thread, so post this to the UI thread.
 */
final class Audio280395_TrackInfoErrorTask implements Runnable {

	final Audio280395 audio;

	Audio280395_TrackInfoErrorTask(Audio280395 _audio) {
		this.audio = _audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
