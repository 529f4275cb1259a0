/*
 * Each instance serves one lookup for one item: metadata goes to showTrackInfo together with that
 * item. A qualifying error overwrites the activity's lastBadHtml, so only the most recent error
 * text is kept there.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Passes stream info results for the captured item back to the activity.
 */
final class Audio280392_StreamInfoListener implements StreamInfoTask.DialogListener
{
	final Audio280392 owner;
	final AudioItem item;
	
	Audio280392_StreamInfoListener(Audio280392 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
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
			  owner.lastBadHtml = html;
			  return;
		}
	}
}
