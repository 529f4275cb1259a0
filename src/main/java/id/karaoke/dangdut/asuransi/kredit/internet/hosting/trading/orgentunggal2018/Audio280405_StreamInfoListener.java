/*
 * Connects a StreamInfoTask to the Audio280405 screen for one item captured at construction:
 * metadata is passed to showTrackInfo with that item, and errors only update lastBadHtml.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * {@link StreamInfoTask.DialogListener} implementation for audio items.
 */
final class Audio280405_StreamInfoListener
implements StreamInfoTask.DialogListener
{
    /** Owning activity. */
    final Audio280405 owner;

    /** Audio item. */
    final AudioItem item;

    /**
     * Store arguments.
     *
     * @param m  Owning activity.
     * @param i  Audio item.
     */
    Audio280405_StreamInfoListener(final Audio280405 m, final AudioItem i) {
        // Fields are final and set once here.
        owner = m; item = i;
    }

    /** {@inheritDoc} */
    @Override
    public final void onMetadata(final StreamMetadata M) {
        // The item comes from this listener, not from the metadata, so the call always refers to
        // the item it was built for.
        owner.showTrackInfo(item, M);
    }

    /** {@inheritDoc} */
    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the URL. Any other code leaves the previously stored URL
        // unchanged.
        if (code == -3 || code == -1) owner.lastBadHtml = url;
    }

}
