package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280384_TrackInfoCallback implements Audio280384_TrackInfoListener {
    final Audio280384 owner;
    final AudioItem item;

    Audio280384_TrackInfoCallback(final Audio280384 param0, final AudioItem param1) {
        owner = param0;
        item = param1;
    }

    /**
     * A null TrackInfo gives empty artist, album and genre. The comment is always cleared.
     * trackInfoReady is set before updateControls, so the controls see the info as ready.
     */
    @Override
    public final void a( final Audio280384_TrackInfo TrackInfo ) {
        owner.removeDialog( 3 );
        owner.clearTrackInfoRequest();
        owner.infoTitle = item.title;
        if ( null != TrackInfo ) {
            owner.infoArtist = TrackInfo.artist;
            owner.infoAlbum = TrackInfo.album;
            owner.infoGenre = TrackInfo.genre;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.refreshTrackInfo();
        owner.trackInfoReady = true;
        owner.updateControls();
        owner.showDialog( 2 );
    }
}
