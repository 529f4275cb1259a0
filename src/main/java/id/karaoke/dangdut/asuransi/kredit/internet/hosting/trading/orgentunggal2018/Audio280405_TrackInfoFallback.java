/*
 * Runnable that shows one item in dialog 2 of the Audio280405 screen without fetched track info:
 * dialog 3 is removed, the track info state and item are reset, the fields are filled and the
 * scroll reset, and only then is the dialog opened.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * {@code Runnable} that shows fallback track info.
 */
final class Audio280405_TrackInfoFallback
implements Runnable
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
    Audio280405_TrackInfoFallback(final Audio280405 m, final AudioItem i) {
        owner = m; item = i;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // Same result as a null TrackInfo: only the item's title and description are filled.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Here clearTrackInfoItem runs before any field is set; Audio280405_TrackInfoListener
        // calls it only after showingTrackInfo.
        owner.clearTrackInfoItem();
        owner.trackInfoTitle = item.title;
        // Cleared so values from a previously shown track do not appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
