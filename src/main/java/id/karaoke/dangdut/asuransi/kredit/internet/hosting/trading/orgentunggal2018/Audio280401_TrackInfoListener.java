/*
 * Takes a TrackInfo result for one captured item, writes it into the Audio280401 screen's track
 * info fields and swaps dialog 3 for dialog 2. The item, not the result, supplies title and
 * description.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Fills the track info fields for this item from the listener result and then shows dialog 2.
 */
final class Audio280401_TrackInfoListener implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;

		// A null result becomes empty strings, so the display never shows values left over from an
		// earlier track.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Shoutcast text is never taken from trackInfo, so it is blank for every result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// All fields are set before the dialog, which reads them.
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoItem();
		outer.showDialog(2);
	}

	final Audio280401          outer;
	final AudioItem item;

	Audio280401_TrackInfoListener(Audio280401 audio, AudioItem audioItem)
	{
		super();
		outer = audio;
		item = audioItem;
	}
}
