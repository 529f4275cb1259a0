/*
 * A Runnable that removes dialog 3 from the given Audio280397 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

final class Audio280397ErrorToastRunnable implements Runnable {

    final Audio280397 audio;

    Audio280397ErrorToastRunnable (
        Audio280397 audio
    ) {

        this.audio = audio;

    }

    @Override
    public final void run ( ) {

        this.audio.removeDialog (3);
        Toast.makeText (this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
