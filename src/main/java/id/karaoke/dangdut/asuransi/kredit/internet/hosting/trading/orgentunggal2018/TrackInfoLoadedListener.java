package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Internal listener used when fetching track information.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
  private final Audio280381 audio;
  private final AudioItem item;

  /**
   * Create the listener.
   */
  TrackInfoLoadedListener(Audio280381 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  // ---------------------------------------------------------------------------
  // TrackInfoListener
  // ---------------------------------------------------------------------------

  /**
   * Called if the track's metadata call succeeds.
   * 
   * @param info the track info or null if none found.
   */
  @Override
  public void onTrackInfo(TrackInfo info) {
    // Dialog 3 is closed and the pending load cancelled before the fields are filled from this
    // result.
    audio.removeDialog(3);
    audio.cancelTrackInfoLoad();

    audio.trackInfoTitle = item.title;
        if (info != null){
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            }
            else
            {
                // With no info, the fields are cleared so values from an earlier track are not
                // shown.
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Fields are updated before showDialog(2) so the dialog opens with this track's values.
    audio.updateTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoMenu();
    audio.showDialog(2);
  }
}
