/*
 * When track info arrives, fills the activity's fields: title and description from the item, and
 * artist, album and year from the info. It then shows dialog 2 after removing dialog 3.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio280378 activity;
    final AudioItem item;

    TrackInfoReadyListener(Audio280378 audioActivity, AudioItem trackItem) {
        this.activity = audioActivity;  this.item = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        activity.resetTrackInfo();

        activity.trackInfoTitle = item.title;

        // A null result gives blank strings rather than nulls, so the dialog shows empty fields.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // This path has no stream data, so the shoutcast field is always blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // Cleared only after every field is set, the reverse of the order in
        // ShowTrackInfoRunnable.
        activity.clearTrackInfoItem();
        activity.showDialog(2);
    }
}
