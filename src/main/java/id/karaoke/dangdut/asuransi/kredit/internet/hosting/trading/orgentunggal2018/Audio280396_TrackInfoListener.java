/*
 * Fills the activity's track info fields from one item and its tag lookup result, then shows
 * dialog 2. Title and description always come from the item, and shoutcast is always blanked.
 * clearTrackInfoItem runs only after every field is assigned and the scroll is reset.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280396_TrackInfoListener implements TrackInfoListener {
    final Audio280396 owner;
    final AudioItem item;

    Audio280396_TrackInfoListener(Audio280396 audio, AudioItem item) {
	owner = audio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	// Dialog 3 is removed before dialog 2 is shown with the new track fields.
	owner.removeDialog(3);

	owner.resetTrackInfo();
	owner.trackInfoTitle = item.title;

	// A null result still shows the dialog. Artist, album and year are blanked so values from an
	// earlier track do not remain.
	if (trackInfo != null) {
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}

	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.resetTrackInfoScroll();
	owner.showingTrackInfo = true;
	owner.clearTrackInfoItem();
	owner.showDialog(2);
    }
}
