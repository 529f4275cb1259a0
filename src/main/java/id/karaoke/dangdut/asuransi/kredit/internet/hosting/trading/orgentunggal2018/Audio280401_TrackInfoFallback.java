/*
 * Runnable that shows one item in dialog 2 of the Audio280401 screen without any fetched data: it
 * removes dialog 3, resets the track info state and item, fills title and description from the
 * item and opens the dialog.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Shows track info for the item with only its title and description, leaving the other fields
 * empty.
 */
final class Audio280401_TrackInfoFallback  implements Runnable {
		public final void run()
		{
			outer.removeDialog(3);
			outer.resetTrackInfo();
			// Here the state update comes before showingTrackInfo is set, which is the reverse of
			// the order in the listener version.
			outer.clearTrackInfoItem();
			outer.trackInfoTitle = item.title;
			// Blanked explicitly so artist, album, year or shoutcast text from an earlier track
			// cannot show.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.resetTrackInfoScroll();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}

		final Audio280401          outer;
		final AudioItem item;

		Audio280401_TrackInfoFallback(Audio280401 audio, AudioItem audioItem)
		{
			super();
			outer = audio;
			item = audioItem;
		}
}
