/*
 * Stream info callback for one track. Metadata goes to the owner's showTrackInfo, and messages
 * with error codes -1 and -3 are stored in the owner's lastBadHtml.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackLoadListener 
implements StreamInfoTask.DialogListener
{
	final Audio280390 owner;
	final AudioItem track;
	
	TrackLoadListener(Audio280390 owner, AudioItem track)
	{
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onMetadata(StreamMetadata result)
	{
		owner.showTrackInfo(track, result);
	}
	
    @Override
    public final void onError(String message, int errorCode)
    {
    	// Only these error codes carry a message worth keeping
    	if (errorCode != -3 && errorCode != -1)
    	{
    		return;
    	}
    	owner.lastBadHtml = message;
	}
}
