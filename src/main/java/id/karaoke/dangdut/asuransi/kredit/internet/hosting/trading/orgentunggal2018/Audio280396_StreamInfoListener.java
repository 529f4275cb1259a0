/*
 * Created per lookup. Besides forwarding metadata to showTrackInfo, onError writes the activity's
 * lastBadHtml for two failure codes, and each qualifying error replaces the text kept from an
 * earlier one.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Listener for one stream lookup on item. Metadata is passed to the activity together with that
 * item.
 */
final class Audio280396_StreamInfoListener implements StreamInfoTask.DialogListener {
    final Audio280396 owner;
    final AudioItem item;

    Audio280396_StreamInfoListener(Audio280396 audio, AudioItem item) {
	owner = audio;
	this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
	owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
	// Only codes -3 and -1 keep the URL in lastBadHtml. Other error codes are
	// ignored.
	if (errorCode == -3 || errorCode == -1) {
	    owner.lastBadHtml = url;
	}
    }
}
