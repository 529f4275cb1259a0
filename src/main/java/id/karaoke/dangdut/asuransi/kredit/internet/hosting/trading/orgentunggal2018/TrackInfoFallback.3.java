package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoFallback implements Runnable
{
	final Audio280393 owner;
	final AudioItem item;

	TrackInfoFallback(final Audio280393 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Audio280393.clearTrackInfo(owner);
		Audio280393.updateTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio280393.refreshList(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
