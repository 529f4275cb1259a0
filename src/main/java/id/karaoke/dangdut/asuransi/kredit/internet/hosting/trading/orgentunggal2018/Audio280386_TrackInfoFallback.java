/*
 * Runnable bound to one item that swaps dialog 3 for dialog 2, filled from the item alone.
 * removeDialog, resetTrackInfo and clearTrackInfoItem run first, then every track field is
 * assigned. The scroll is reset and showingTrackInfo set before showDialog, so the dialog opens
 * with these values.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Shows the track info dialog for an AudioItem without artist, album or year.
 *
 */
final class Audio280386_TrackInfoFallback implements Runnable {
    final Audio280386 owner;
    final AudioItem item;
    
    /**
     * Initialises a new instance of the Audio280386_TrackInfoFallback class.
     * 
     * @param audio Audio280386
     * @param audioItem AudioItem
     */
    Audio280386_TrackInfoFallback(final Audio280386 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    /**
     * Leaves the owner in the same state as TrackInfoCallback does with null info, but calls
     * clearTrackInfoItem earlier.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.clearTrackInfoItem();

        // Track info not available for this track
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Shoutcast is blanked too, so a value from an earlier item is not shown.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Display track info dialog
        owner.showDialog(2);
    }
}
