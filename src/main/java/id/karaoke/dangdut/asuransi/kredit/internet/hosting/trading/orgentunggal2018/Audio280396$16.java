package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Listener for one stream lookup on val$a. Metadata is passed to the activity together with that
 * item.
 */
final class Audio280396$16 implements StreamInfoTask.DialogListener {
    final Audio280396 this$0;
    final AudioItem val$a;

    Audio280396$16(Audio280396 audio, AudioItem item) {
	this$0 = audio;
	val$a = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
	this$0.showTrackInfo(val$a, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
	// Only codes -3 and -1 keep the URL in lastBadHtml. Other error codes are
	// ignored.
	if (errorCode == -3 || errorCode == -1) {
	    this$0.lastBadHtml = url;
	}
    }
}
