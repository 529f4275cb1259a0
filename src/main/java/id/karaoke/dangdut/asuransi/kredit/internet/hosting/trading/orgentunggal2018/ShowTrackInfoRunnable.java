/*
 * Fills the activity's track-info fields from the audio item alone, leaving the title and
 * description set and the rest blank, then shows the info dialog. It touches dialogs, so it must
 * run on the UI thread.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio280378 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio280378 audio, AudioItem audioItem) {
        this.activity = audio;  this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the fields are reset, and dialog 2 is shown only after every
        // field is set.
        activity.removeDialog(3);

        activity.resetTrackInfo();

        // Called before the fields are filled, whereas TrackInfoReadyListener calls it after.
        activity.clearTrackInfoItem();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
