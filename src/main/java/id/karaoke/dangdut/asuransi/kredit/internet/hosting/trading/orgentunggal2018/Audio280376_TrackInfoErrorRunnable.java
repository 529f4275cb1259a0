/*
 * Failure path of a track info lookup on the activity. Dialog 3 is removed first, and the
 * activity's track info fields are not touched.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class Audio280376_TrackInfoErrorRunnable implements Runnable {
    final Audio280376 owner;

    Audio280376_TrackInfoErrorRunnable( Audio280376 audio ) {
    	owner = audio;
    }
    
    @Override
    public final void run() {
		// Drops dialog 3 and reports the failure with a long toast.
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
