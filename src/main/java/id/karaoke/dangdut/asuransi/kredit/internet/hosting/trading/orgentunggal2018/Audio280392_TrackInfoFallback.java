/*
 * Opens dialog 2 for one item without a lookup result. Artist, album, year and shoutcast are
 * blanked so values from an earlier item are not shown. showingTrackInfo is set before showDialog,
 * so it is in place when the dialog opens.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280392_TrackInfoFallback implements Runnable
{
	final Audio280392 owner;
	final AudioItem item;
	
	Audio280392_TrackInfoFallback(Audio280392 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Fallback that shows only the item's title and description. Unlike Audio280392_TrackInfoListener, it
		// calls clearTrackInfoItem before setting the fields.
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
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
