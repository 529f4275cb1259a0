/*
 * Clears dialog 3, cancels any pending track-info load and refreshes the track-info menu, then
 * copies the item's title and description onto the Audio280381 fields and shows dialog 2.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Internal async task to show the track information for non-stream items.
 */
final class ShowTrackInfoTask implements Runnable {
  private final Audio280381 audio;
  private final AudioItem item;

  public ShowTrackInfoTask(Audio280381 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public void run() {
    audio.removeDialog(3);
    audio.cancelTrackInfoLoad();
    audio.refreshTrackInfoMenu();
    audio.trackInfoTitle = item.title;
      // The chained assignment blanks artist, album and year together, so values from an earlier
      // track are not carried into the fields.
      audio.trackInfoArtist =
              audio.trackInfoAlbum =
                      audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
