/*
 * Shows track info for an item from its title and description alone: removes dialog 3, resets and
 * clears the track info, blanks artist, album, year and shoutcast, then shows dialog 2.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoFallbackTask implements Runnable {

	final AudioItem item;
	final Audio280395 audio;

	TrackInfoFallbackTask(Audio280395 _audio, AudioItem _item) {
		this.audio = _audio;
		this.item = _item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.clearTrackInfoItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
