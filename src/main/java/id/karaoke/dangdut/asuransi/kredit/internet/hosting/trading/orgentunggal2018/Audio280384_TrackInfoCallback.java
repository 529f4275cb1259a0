package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280384_TrackInfoCallback implements TrackInfoListener {
    final Audio280384 owner;
    final AudioItem item;

    Audio280384_TrackInfoCallback(final Audio280384 param0, final AudioItem param1) {
        owner = param0;
        item = param1;
    }

    /**
     * A null TrackInfo gives empty artist, album and year. The shoutcast text is always cleared.
     * showingTrackInfo is set before clearTrackInfoItem, so the info counts as shown.
     */
    @Override
    public final void onTrackInfo( final TrackInfo TrackInfo ) {
        owner.removeDialog( 3 );
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if ( null != TrackInfo ) {
            owner.trackInfoArtist = TrackInfo.artist;
            owner.trackInfoAlbum = TrackInfo.album;
            owner.trackInfoYear = TrackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoItem();
        owner.showDialog( 2 );
    }
}
