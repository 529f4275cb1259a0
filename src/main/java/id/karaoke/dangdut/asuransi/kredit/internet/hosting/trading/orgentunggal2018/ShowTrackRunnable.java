/*
 * Shows the track info dialog for a track using only its title and description. The artist, album,
 * year and shoutcast fields are left empty, and no fetched metadata is used.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class ShowTrackRunnable 
implements Runnable
{
	final Audio280390 owner;
	final AudioItem track;
	
	ShowTrackRunnable(Audio280390 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3); // track info loading dialog
		owner.resetTrackInfo();
		owner.clearTrackInfoItem();
		owner.infoTitle = track.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = ""; 
		owner.infoDescription = track.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog
	}
}
