/*
 * Failure path of a track info lookup on the activity. It changes no track info fields, so a later
 * dialog 2 still holds whatever was set before.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG). It touches the UI, so it must
 * run on the main thread.
 */
final class Audio280383_TrackInfoErrorRunnable implements Runnable {
    private final Audio280383 owner;

    Audio280383_TrackInfoErrorRunnable(Audio280383 audio280383) {
        this.owner = audio280383;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
