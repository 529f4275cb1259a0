package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Receives the track info requested for an AudioItem.
 *
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio280386 owner;
    final AudioItem item;
    
    /**
     * Initialises a new instance of the TrackInfoCallback class.
     * 
     * @param audio Audio280386
     * @param audioItem AudioItem
     */
    TrackInfoCallback(final Audio280386 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    
    /**
     * A null info still opens the dialog, with artist, album and year left empty. The shoutcast
     * field is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        
        owner.trackInfoTitle = item.title;

        if (info != null) {
            // Display the returned track info
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            // Fallback is to display no info
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        // Display track info dialog
        owner.showingTrackInfo = true;
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
