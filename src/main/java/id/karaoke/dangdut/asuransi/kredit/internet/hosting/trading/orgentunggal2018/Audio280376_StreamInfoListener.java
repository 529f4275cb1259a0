/*
 * Each instance is created for one lookup with the activity and the item. onMetadata forwards the
 * metadata with that item to showTrackInfo. onError overwrites the activity's lastBadHtml only for
 * the kept codes and otherwise leaves the earlier value untouched.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Sends stream metadata, or an error text, for one captured item back to its Audio280376.
 */
final class Audio280376_StreamInfoListener implements StreamInfoTask.DialogListener {
    final Audio280376 owner;

    final AudioItem item;
    
    Audio280376_StreamInfoListener( Audio280376 outer, AudioItem item ) {
    	owner = outer;
    	this.item = item;
    }

    @Override
    public final void onMetadata( StreamMetadata streamMeta ) {
    	owner.showTrackInfo( item, streamMeta );
    }
    
    @Override
    public final void onError( String error, int errorCode ) {
    	// Only error codes -3 and -1 keep the error text.
    	if( errorCode == -3 || errorCode == -1 ) {
    		owner.lastBadHtml = error;
    	}
    }
}
