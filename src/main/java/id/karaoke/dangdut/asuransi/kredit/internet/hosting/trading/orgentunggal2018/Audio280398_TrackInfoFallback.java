/*
 * resetTrackInfo and clearTrackInfoItem run before the assignments, and resetTrackInfoScroll and
 * showingTrackInfo after them. This way dialog 2 opens with the new values.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Fallback that shows dialog 2 with only this item's title and description. All other track fields are
 * blanked so earlier values do not remain.
 */
final class Audio280398_TrackInfoFallback implements Runnable {
    final Audio280398 owner;
    final AudioItem item;

    Audio280398_TrackInfoFallback(Audio280398 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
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
        // Shoutcast is blanked too, so text from an earlier item is not shown.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
