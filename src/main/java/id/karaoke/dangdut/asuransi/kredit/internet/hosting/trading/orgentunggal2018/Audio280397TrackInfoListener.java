/*
 * Copies one TrackInfo for an AudioItem into Audio280397's track-info fields, then removes dialog
 * 3 and shows dialog 2. Title and description always come from the item, and shoutcast is always
 * the empty string here.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280397TrackInfoListener implements TrackInfoListener {

    final Audio280397 audio;
    final AudioItem item;

    Audio280397TrackInfoListener (
        Audio280397 audio,
        AudioItem item
    ) {

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo (TrackInfo track_info) {

        String artist = "";
        String album = "";
        String year = "";
        String shoutcast = "";

        this.audio.removeDialog (3);
        this.audio.resetTrackInfo();

        this.audio.trackInfoTitle = this.item.title;

        // A null track_info is not treated as an error: artist, album and year stay empty and the
        // dialog still opens. Fields of a non-null TrackInfo are copied as they are, so a null
        // artist stays null.
        if (track_info != null) {

            artist = track_info.artist;
            album = track_info.album;
            year = track_info.year;

        }

        this.audio.trackInfoArtist = artist;
        this.audio.trackInfoAlbum = album;
        this.audio.trackInfoYear = year;
        this.audio.trackInfoShoutcast = shoutcast;
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();

        // The flag is set and the item cleared before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoItem();
        this.audio.showDialog (2);

    }

}
