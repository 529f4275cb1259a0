/*
 * Removes the owner's dialog with id 3 and shows a long toast with the unable_to_get_track_info
 * string, using the owner as the Context.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class Audio280384_TrackInfoErrorTask implements Runnable {
    final Audio280384 owner;

    Audio280384_TrackInfoErrorTask(final Audio280384 param0) {
        owner = param0;
    }

    @Override
    public final void run() {
        owner.removeDialog( 3 );
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
