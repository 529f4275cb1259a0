/*
 * A Runnable that fills Audio280397's track-info fields from the AudioItem alone: title and
 * description are copied, and artist, album, year and shoutcast become empty strings. It then sets
 * showingTrackInfo and shows dialog 2 after removing dialog 3. The fields end up the same as those
 * Audio280397TrackInfoListener sets for a null TrackInfo.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280397NoTrackInfoRunnable implements Runnable {

    final Audio280397 audio;
    final AudioItem item;

    Audio280397NoTrackInfoRunnable (
        Audio280397 audio,
        AudioItem item
    ) {

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void run ( ) {

        this.audio.removeDialog (3);
        this.audio.resetTrackInfo();
        // Unlike Audio280397TrackInfoListener, the item is cleared before the fields are set.
        this.audio.clearTrackInfoItem();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog (2);

    }

}
