/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast set to empty strings, after removing the progress dialog.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoResetTask implements Runnable
{
	final Audio280389 audio;
	final AudioItem item;
	
	TrackInfoResetTask( Audio280389 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3); // track info progress dialog

		audio.resetTrackInfo();

		// The pending item is cleared before the fields are filled. TrackInfoResultListener clears
		// it only just before showing the dialog.
		audio.clearTrackInfoItem();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ""; //$NON-NLS-1$
		audio.trackInfoAlbum = ""; //$NON-NLS-1$
		audio.trackInfoYear = ""; //$NON-NLS-1$
		audio.trackInfoShoutcast = ""; //$NON-NLS-1$
		audio.trackInfoDescription = item.description;

		audio.resetTrackInfoScroll();

		audio.showingTrackInfo = true;

		audio.showDialog(2); // track info dialog
	}
}
