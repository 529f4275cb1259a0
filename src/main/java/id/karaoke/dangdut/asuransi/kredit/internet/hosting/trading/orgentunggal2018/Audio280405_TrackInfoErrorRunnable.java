/*
 * Runnable that ends a failed track info lookup on the Audio280405 screen: it removes dialog 3 and
 * then shows a long toast with the unable_to_get_track_info text.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.widget.Toast;

/**
 * {@code Runnable} that reports failure to show any track info.
 */
final class Audio280405_TrackInfoErrorRunnable
implements Runnable
{
    /** Owning activity. */
    final Audio280405 owner;

    /**
     * Store argument.
     *
     * @param m  Owning activity.
     */
    Audio280405_TrackInfoErrorRunnable(final Audio280405 m) {
        owner = m;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
