package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Fallback that shows dialog 2 with only this item's title and path. All other track fields are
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
        Audio280398.access$5100(this$0);
        Audio280398.access$5300(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackPath = val$a.path;
        Audio280398.access$4900(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
