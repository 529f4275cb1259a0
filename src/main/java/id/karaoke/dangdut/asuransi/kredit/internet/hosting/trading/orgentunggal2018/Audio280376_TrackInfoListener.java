/*
 * Receives a tag lookup result for one item and shows it in the activity's dialog 2 in place of
 * dialog 3. Title and description always come from the item; artist, album and year come from the
 * TrackInfo only when it is non-null.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280376_TrackInfoListener implements TrackInfoListener {
    final Audio280376 owner;

    final AudioItem item;
    
    Audio280376_TrackInfoListener( Audio280376 audioActivity, AudioItem item ) {
    	this.owner = audioActivity;
    	this.item = item;
    }
    
	@Override
	public final void onTrackInfo( TrackInfo lastTrackInfo ) {
		// Dialog 3 is removed first. Fields are refilled before dialog 2 is shown, so it opens
		// with these values.
		owner.removeDialog( 3 );
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if( lastTrackInfo != null ) {
   		owner.trackInfoArtist = lastTrackInfo.artist;
   		owner.trackInfoAlbum = lastTrackInfo.album;
   		owner.trackInfoYear = lastTrackInfo.year;
		}
		else {
   		// Without track info, artist, album and year become empty strings, never null.
   		owner.trackInfoArtist = ""; //$NON-NLS-1$
   		owner.trackInfoAlbum = ""; //$NON-NLS-1$
   		owner.trackInfoYear = ""; //$NON-NLS-1$
		}
		// The shoutcast field is blanked on both paths, so a value from an earlier item does not
		// remain.
		owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// showingTrackInfo is set and clearTrackInfoItem called before showDialog, so both are in
		// place when the dialog is created.
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
   	owner.showDialog( 2 );
	}
}
