package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Shows dialog 2 for val$a with only title and description. Every other track field is cleared.
 */
final class Audio280396$18 implements Runnable {
    final Audio280396 this$0;
    final AudioItem val$a;

    Audio280396$18(Audio280396 audio, AudioItem item) {
	this$0 = audio;
	val$a = item;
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
