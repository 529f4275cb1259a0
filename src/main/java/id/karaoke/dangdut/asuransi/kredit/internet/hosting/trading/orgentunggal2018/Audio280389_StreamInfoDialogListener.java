/*
 * Per-item listener for a stream lookup. onMetadata forwards the metadata with the captured item
 * to showTrackInfo. onError may record the URL in the activity's lastBadHtml, overwriting any
 * earlier value.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280389_StreamInfoDialogListener implements StreamInfoTask.DialogListener
{
	final Audio280389 audio;
	final AudioItem item;
	
	Audio280389_StreamInfoDialogListener( Audio280389 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata( StreamMetadata metadata )
	{
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError( String url, int responseCode )
	{
		// Only codes -3 and -1 record the URL as lastBadHtml. Any other error is ignored here.
		if ((responseCode == -3) || (responseCode == -1))
		{
			audio.lastBadHtml = url;
		}
	}
}
