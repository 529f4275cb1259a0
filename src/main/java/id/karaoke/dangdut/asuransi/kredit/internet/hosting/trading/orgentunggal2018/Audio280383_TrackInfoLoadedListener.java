/*
 * Called with a tag lookup result, possibly null, for the track captured at construction. The
 * steps run in a fixed order: removeDialog, resetTrackInfo, the field assignments,
 * resetTrackInfoScroll, the showingTrackInfo flag, clearTrackInfoItem and finally showDialog. The
 * dialog therefore opens with the new values.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Fills the owner's track-info fields for one track, swapping dialog 3 for dialog 2.
 */
final class Audio280383_TrackInfoLoadedListener implements TrackInfoListener {
    private final Audio280383 owner;
    private final AudioItem track;

    Audio280383_TrackInfoLoadedListener(Audio280383 audio280383, AudioItem audioItem) {
        this.owner = audio280383;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.track.title;
        // Without info, the fields are cleared so values from a previously shown track don't
        // remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is blanked whatever the result, so text from an earlier item is not shown.
        this.owner.trackInfoShoutcast = "";
        // The description comes from the item, never from the lookup result.
        this.owner.trackInfoDescription = this.track.description;
        this.owner.resetTrackInfoScroll();
        // The flag is set before showDialog(2) so the dialog sees it as showing track info.
        this.owner.showingTrackInfo = true;
        // clearTrackInfoItem runs only after every field is filled, just before dialog 2 opens.
        this.owner.clearTrackInfoItem();
        this.owner.showDialog(2);
    }
}
