/*
 * Opens dialog 2 in place of dialog 3 for one item. Title and description come from the item, and
 * every other track field is blanked so earlier values do not remain.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280393_TrackInfoFallback implements Runnable
{
	final Audio280393 owner;
	final AudioItem item;

	Audio280393_TrackInfoFallback(final Audio280393 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.clearTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// Set before showDialog so the flag is already true when dialog 2 is created.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
