package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Passes stream info results for the captured item back to the activity.
 */
final class Audio280392$16 implements StreamInfoTask.DialogListener
{
	final Audio280392 this$0;
	final AudioItem val$a;
	
	Audio280392$16(Audio280392 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		this$0.showTrackInfo(val$a, metadata);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
		  // Only codes -3 and -1 keep the returned HTML in lastBadHtml. All other codes are
		  // ignored.
		  case -3:
		  case -1:
			  this$0.lastBadHtml = html;
			  return;
		}
	}
}
