package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280384_EmptyTrackInfoTask implements Runnable {
    final Audio280384 owner;
    final AudioItem item;

    Audio280384_EmptyTrackInfoTask(final Audio280384 param0, final AudioItem param1) {
        owner = param0;
        item = param1;
    }

    /**
     * Leaves the owner as a null track-info result would: empty artist, album, year and shoutcast
     * text, with the title and description taken from the item.
     */
    @Override
    public final void run() {
        owner.removeDialog( 3 );
        owner.resetTrackInfo();
        owner.clearTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
