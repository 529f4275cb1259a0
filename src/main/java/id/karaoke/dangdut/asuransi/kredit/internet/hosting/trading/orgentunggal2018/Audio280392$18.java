package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280392$18 implements Runnable
{
	final Audio280392 this$0;
	final AudioItem val$a;
	
	Audio280392$18(Audio280392 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}
	
	@Override
	public final void run()
	{
		// Fallback that shows only the item's title and description. Unlike Audio280392$17, it
		// calls clearTrackInfoItem before setting the fields.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.clearTrackInfoItem();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.resetTrackInfoScroll();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
