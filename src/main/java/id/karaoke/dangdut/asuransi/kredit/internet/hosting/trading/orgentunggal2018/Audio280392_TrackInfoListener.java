/*
 * Receives the tag lookup result for one item and opens dialog 2 in place of dialog 3. The steps
 * run in a fixed order: remove dialog 3, resetTrackInfo, assign the fields, reset the scroll, set
 * showingTrackInfo, clearTrackInfoItem, showDialog. The dialog therefore opens with the new
 * values.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280392_TrackInfoListener implements TrackInfoListener
{
	final Audio280392 owner;
	final AudioItem item;
	
	Audio280392_TrackInfoListener(Audio280392 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Title and description always come from the item. A null trackInfo leaves artist, album
		// and year empty, and the shoutcast field is always cleared.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Empty strings rather than null, so the dialog has text to show and values from an
			// earlier item are not kept.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
