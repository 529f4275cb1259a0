/*
 * Fills the owner's track-info fields for one AudioItem and reopens dialog 2 to show them. Title
 * and description come from the item, while artist, album and year come from trackInfo, or are set
 * to empty strings when it is null.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoReceiver implements TrackInfoListener
{
	final Audio280393 owner;
	final AudioItem item;

	TrackInfoReceiver(final Audio280393 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the old fields reset before any new value is written.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (null != trackInfo)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is always emptied on this path, since TrackInfo supplies no value
		// for it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// The flag is set before the item is cleared and dialog 2 is shown.
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
