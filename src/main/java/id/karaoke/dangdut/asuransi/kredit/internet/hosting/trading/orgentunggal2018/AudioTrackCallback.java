/*
 * Forwards stream metadata for one item to Audio280395's track info display, and keeps the error
 * HTML only for reasons -3 and -1.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class AudioTrackCallback
		implements StreamInfoTask.DialogListener {

	final AudioItem item;
	final Audio280395 audio;

	AudioTrackCallback(Audio280395 _audio, AudioItem _item) {
		this.audio = _audio;
		this.item = _item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int reason) {
		if (((reason == -3) || (reason == -1))) {
			audio.lastBadHtml = html;
		}
	}
}
