/*
 * Opens the activity's dialog 2 for one item, carrying only the item's title and description.
 * Artist, album, year and shoutcast are blanked so values from a previously shown item do not
 * appear.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280376_TrackInfoFallback implements Runnable {
    final Audio280376 owner;

    final AudioItem item;

    Audio280376_TrackInfoFallback( Audio280376 audio, AudioItem item ) {
    	owner = audio;
    	this.item = item;
    }
    
    @Override
    public final void run() {
		// Same sequence as the track info listener, but only the item's title and description are
		// filled.
		owner.removeDialog( 3 );
		owner.resetTrackInfo();
		// clearTrackInfoItem runs here, before the fields are set; the listener instead calls it
		// just before showDialog.
		owner.clearTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; //$NON-NLS-1$
		owner.trackInfoAlbum = ""; //$NON-NLS-1$
		owner.trackInfoYear = ""; //$NON-NLS-1$
		owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
    	owner.showDialog( 2 );
    }
}
