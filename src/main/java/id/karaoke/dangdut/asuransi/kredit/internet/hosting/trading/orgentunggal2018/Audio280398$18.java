package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Fallback that shows dialog 2 with only this item's title and description. All other track fields are
 * blanked so earlier values do not remain.
 */
final class Audio280398$18 implements Runnable {
    final Audio280398 this$0;
    final AudioItem val$a;

    Audio280398$18(Audio280398 activity, AudioItem audioItem) {
        this$0 = activity;
        val$a = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.clearTrackInfoItem();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
