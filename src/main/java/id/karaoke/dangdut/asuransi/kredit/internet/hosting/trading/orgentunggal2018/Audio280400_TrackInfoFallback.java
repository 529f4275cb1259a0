/*
 * The order is fixed: removeDialog, resetTrackInfo and clearTrackInfoItem first, then the field
 * assignments, then resetTrackInfoScroll and showingTrackInfo, and showDialog last. Dialog 2
 * therefore opens with the new values.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Opens dialog 2 in place of dialog 3 with just the item's title and description. All other track
 * info fields are cleared.
 */
final class Audio280400_TrackInfoFallback implements Runnable {

  final Audio280400 audio;
  final AudioItem item;

  Audio280400_TrackInfoFallback(Audio280400 ui, AudioItem audioItem) {
    audio = ui;
    item = audioItem;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.clearTrackInfoItem();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

}
