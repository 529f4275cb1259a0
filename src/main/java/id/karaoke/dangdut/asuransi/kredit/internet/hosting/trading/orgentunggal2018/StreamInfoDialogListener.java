package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Internal listener used when fetching stream information.
 */
final class StreamInfoDialogListener implements PageReader.DialogListener {
  /**
   * Keeps the item so the callback knows which track the metadata belongs to.
   */
  private final Audio280381 audio;
  private final AudioItem item;

  /**
   * Create the listener.
   */
  StreamInfoDialogListener(Audio280381 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  // ---------------------------------------------------------------------------
  // DialogListener
  // ---------------------------------------------------------------------------

  /**
   * Called if the stream's metadata call succeeds.
   * 
   * @param metadata the stream info.
   */
  @Override
  public void onMetadataLoaded(StreamMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }

  /**
   * Called if the stream's metadata call fails.
   */
  @Override
  public void onError(String pageHtml, int connectionResponseCode) {
    // Keep the page only for these response codes
    if (connectionResponseCode == -3
        || connectionResponseCode == -1) {
      // Only pages for these two codes are kept; any other failure leaves lastBadHtml unchanged.
      audio.lastBadHtml = pageHtml;
    }
  }
}
