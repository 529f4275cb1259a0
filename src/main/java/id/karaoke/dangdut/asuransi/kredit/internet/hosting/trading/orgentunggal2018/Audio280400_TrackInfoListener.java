/*
 * Copies one track info result into the Audio280400 screen's track info fields and then swaps
 * dialog 3 for dialog 2. The screen and the item are fixed when the listener is built, so title
 * and description always come from that item.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280400_TrackInfoListener implements TrackInfoListener {

  final Audio280400 audio;
  final AudioItem item;

  Audio280400_TrackInfoListener(Audio280400 ui, AudioItem audioItem) {
    audio = ui;
    item = audioItem;
  }

  /**
   * Fills the track info fields and replaces dialog 3 with dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    // Artist, album and year come only from trackInfo; a null result blanks them so nothing from
    // an earlier track remains.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.clearTrackInfoItem();
    audio.showDialog(2);
  }

}
