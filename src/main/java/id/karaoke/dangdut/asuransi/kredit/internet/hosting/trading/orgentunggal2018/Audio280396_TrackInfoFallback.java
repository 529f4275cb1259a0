/*
 * The order is fixed: remove dialog 3, then resetTrackInfo and clearTrackInfoItem, then the field
 * assignments, the scroll reset and showingTrackInfo, and showDialog last. Dialog 2 therefore
 * opens with the new values.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Shows dialog 2 for item with only title and description. Every other track field is cleared.
 */
final class Audio280396_TrackInfoFallback implements Runnable {
    final Audio280396 owner;
    final AudioItem item;

    Audio280396_TrackInfoFallback(Audio280396 audio, AudioItem item) {
	owner = audio;
	this.item = item;
    }

    @Override
    public final void run() {
	owner.removeDialog(3);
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
	owner.showDialog(2);
    }
}
