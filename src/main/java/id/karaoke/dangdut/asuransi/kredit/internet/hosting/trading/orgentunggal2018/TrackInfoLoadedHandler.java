/*
 * Removes dialog 3, fills Audio280395's track info fields from a looked-up TrackInfo plus the
 * item's title and description, and shows dialog 2 with them.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoLoadedHandler implements TrackInfoListener {

	final AudioItem item;
	final Audio280395 audio;

	TrackInfoLoadedHandler(Audio280395 _audio, AudioItem _item) {
		this.audio = _audio;
		this.item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year left blank as
		// TrackInfoFallbackTask does.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		// The fields are set before the item is cleared and dialog 2 shown, so it shows this track.
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	}
}
