/*
 * Runs when reading a track's info fails: it closes dialog 3 and shows unable_to_get_track_info as
 * a long toast. Track info fields keep their earlier values. Because it uses the UI toolkit, it
 * must run on the main thread.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 *
 */
final class Audio280386_TrackInfoErrorTask implements Runnable {
    final Audio280386 owner;

    /**
     * Initialises a new instance of the Audio280386_TrackInfoErrorTask class.
     * 
     * @param audio Audio280386
     */
    Audio280386_TrackInfoErrorTask(final Audio280386 audio) {
        owner = audio;
    }
    
    /**
     * Removes dialog 3 only. It does not call resetTrackInfo and does not open dialog 2.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);

        // Report unable to get track info
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                            Toast.LENGTH_LONG).show();
    }
}
