/*
 * Callback that fills the track-info fields from a lookup result plus the item's title and
 * description, then swaps the progress dialog for the info dialog.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoResultListener implements TrackInfoListener
{
	final Audio280389 audio;
	final AudioItem item;
	
	TrackInfoResultListener( Audio280389 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		audio.removeDialog(3); // track info progress dialog

		audio.resetTrackInfo();

		audio.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings, the same as
		// TrackInfoResetTask. Shoutcast is always empty here.
		if (info != null) 
		{ 
			audio.trackInfoArtist = info.artist; 
			audio.trackInfoAlbum = info.album; 
			audio.trackInfoYear = info.year; 
		}
		else 
		{
			audio.trackInfoArtist = ""; //$NON-NLS-1$
			audio.trackInfoAlbum = ""; //$NON-NLS-1$
			audio.trackInfoYear = ""; //$NON-NLS-1$
		}

		audio.trackInfoShoutcast = ""; //$NON-NLS-1$
		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();

		audio.showingTrackInfo = true;

		audio.clearTrackInfoItem();

		audio.showDialog(2); // track info dialog
	}
}
