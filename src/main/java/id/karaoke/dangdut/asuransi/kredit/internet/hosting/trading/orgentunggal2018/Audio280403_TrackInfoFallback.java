/*
 * Runnable that opens dialog 2 on the Audio280403 screen for one item without fetched track info.
 * It removes dialog 3, runs the screen's access$5100 and access$5300 steps, fills title and
 * description from the item, blanks the other fields, runs access$4900 and marks track info as
 * showing.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280403_TrackInfoFallback implements Runnable {
	final Audio280403 owner;
	final AudioItem item;
	
	Audio280403_TrackInfoFallback(Audio280403 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public final void run() {
		// This is the fallback path. It shows the item's title and description, with the other
		// fields blank.
		this.owner.removeDialog(3);
		Audio280403.access$5100(this.owner);
		
		// Here access$5300 runs before the fields are set, while in Audio280403_TrackInfoListener it runs after.
		Audio280403.access$5300(this.owner);
		// try to display whatever info we do have:
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio280403.access$4900(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
