package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 *
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio280386 owner;

    /**
     * Initialises a new instance of the TrackInfoErrorTask class.
     * 
     * @param audio Audio280386
     */
    TrackInfoErrorTask(final Audio280386 audio) {
        owner = audio;
    }
    
    /**
     * Removes dialog 3 only. It does not call finishTrackInfoRequest and does not open dialog 2.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);

        // Report unable to get track info
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                            Toast.LENGTH_LONG).show();
    }
}
