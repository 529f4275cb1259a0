/*
 * Callback for loaded track info. It replaces the owner's loading dialog with the track info
 * dialog and fills the owner's fields from the bound track and the result.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class InfoLoadedListener 
implements TrackInfoListener
{
	final Audio280390 owner;
	final AudioItem track;
	
	InfoLoadedListener(Audio280390 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3); // track info loading dialog
		owner.resetTrackInfo();
		owner.infoTitle = track.title;
		// A null result leaves artist, album and year empty, so the dialog still opens with the
		// title and description.
		if (info!=null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = ""; 
		owner.infoDescription = track.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2); // track info dialog
	}
}
