/*
 * Loads a TrackInfo result for one captured item into the Audio280403 screen and shows it in
 * dialog 2. The screen's access$5100 runs before any field is written, and access$4900 and
 * access$5300 run after all of them, with showingTrackInfo set between those two.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280403_TrackInfoListener implements TrackInfoCallback {
	final Audio280403 owner;
	final AudioItem item;
	
	Audio280403_TrackInfoListener(Audio280403 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The previous dialog is removed before the fields are filled and dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio280403.access$5100(this.owner);
		
		// Title and description always come from the item. Artist, album and year come from
		// trackInfo, and are blank when trackInfo is null.
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "";
		} // end if-else we got actual track info
		// Shoutcast text is never filled from trackInfo, so it is blank for every result.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		Audio280403.access$4900(this.owner);
		
		this.owner.showingTrackInfo = true;
		Audio280403.access$5300(this.owner);
		this.owner.showDialog(2);
	}
}
