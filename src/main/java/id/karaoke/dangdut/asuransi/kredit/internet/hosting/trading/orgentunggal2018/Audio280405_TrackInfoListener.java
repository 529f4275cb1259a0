/*
 * Copies one TrackInfo result into the Audio280405 screen's track info fields and shows them in
 * dialog 2. Owner and item are fixed at construction, so every call shows the same item's title
 * and description, and only artist, album and year depend on the result. The track info state is
 * reset before any field is written.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * {@link TrackInfoListener} implementation for audio items.
 */
final class Audio280405_TrackInfoListener
implements TrackInfoListener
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
    Audio280405_TrackInfoListener(final Audio280405 m, final AudioItem i) {
        owner = m; item = i;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result clears the fields, so the dialog never shows artist, album or year left
        // over from an earlier track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here; only the item's own title and description are shown.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every field is set before the dialog is shown, so it reads this item's values.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // clearTrackInfoItem comes after showingTrackInfo is set and right before showDialog; the
        // fallback runnable calls it before filling the fields.
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }

}
