package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280384_EmptyTrackInfoTask implements Runnable {
    final Audio280384 owner;
    final AudioItem item;

    Audio280384_EmptyTrackInfoTask(final Audio280384 param0, final AudioItem param1) {
        owner = param0;
        item = param1;
    }

    /**
     * Leaves the owner as a null track-info result would: empty artist, album, genre and comment,
     * with the title and location taken from the item.
     */
    @Override
    public final void run() {
        owner.removeDialog( 3 );
        owner.clearTrackInfoRequest();
        owner.updateControls();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.refreshTrackInfo();
        owner.trackInfoReady = true;
        owner.showDialog( 2 );
    }
}
