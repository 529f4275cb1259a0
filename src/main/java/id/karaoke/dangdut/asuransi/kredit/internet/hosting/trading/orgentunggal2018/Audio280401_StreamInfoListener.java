/*
 * Passes a StreamInfoTask outcome to the Audio280401 screen for the item captured at construction:
 * metadata goes to showTrackInfo with that item, and errors touch only lastBadHtml.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Shows the metadata for this item. On error it only records the message and never alerts the
 * user.
 */
final class Audio280401_StreamInfoListener  implements StreamInfoTask.DialogListener {

	@Override
	public final void onMetadata(StreamMetadata metadata) {

		// The captured item is passed with the metadata, so the call stays tied to the item this
		// listener was built for.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int errorCode) {

		// only error codes -3 and -1 keep the message
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = message;
				break;

			// Other codes are dropped and lastBadHtml keeps its previous value.
			default:
				break;
		}
	}

	final Audio280401          outer;
	final AudioItem item;

	Audio280401_StreamInfoListener(Audio280401 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}
}
