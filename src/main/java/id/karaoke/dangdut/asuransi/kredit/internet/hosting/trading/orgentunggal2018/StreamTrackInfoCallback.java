/*
 * Links one StreamInfoTask result to one item: metadata, real or empty, goes to the owner's
 * showTrackInfo, and the two codes -3 (ERROR_NO_PAGE) and -1 (ERROR_BAD_PAGE) set the owner's
 * lastBadUrl.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Passes stream metadata for one item back to its owner and records failed URLs.
 */
final class StreamTrackInfoCallback implements StreamInfoTask.DialogListener {
  final Audio280399 owner;
  final AudioItem item;

  StreamTrackInfoCallback(Audio280399 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    // Also runs after onError, with StreamMetadata.empty(), so the owner shows the item either
    // way.
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int error) {
    // Only codes -3 and -1 store the URL in lastBadUrl; every other code is ignored.
    switch (error) {
      case -3:
      case -1:
        owner.lastBadUrl = url;
      default:
        break;
    }
  }
}
