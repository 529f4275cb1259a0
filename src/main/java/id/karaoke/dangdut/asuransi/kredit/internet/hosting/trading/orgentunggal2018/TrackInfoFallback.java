/*
 * Clears the owner's track info, fills in only the title and description of one track with the
 * other fields empty, and replaces dialog 3 with dialog 2.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoFallback implements Runnable {
    private final Audio280383 owner;
    private final AudioItem track;

    TrackInfoFallback(Audio280383 audio280383, AudioItem audioItem) {
        this.owner = audio280383;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the fields are reset, so it is gone before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.clearTrackInfoItem();
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.resetTrackInfoScroll();
        // The flag and every field are set before showDialog, so the dialog has the new values
        // when it opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
