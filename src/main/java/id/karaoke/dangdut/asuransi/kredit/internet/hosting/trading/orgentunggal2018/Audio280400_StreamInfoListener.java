/*
 * Each instance serves one lookup for one item. On a qualifying error its first argument
 * overwrites the activity's lastBadHtml, so only the latest one is kept; other codes leave that
 * field unchanged.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Passes stream metadata for the item to the activity. On failure, it keeps the HTML only for
 * result codes -3 and -1.
 */
final class Audio280400_StreamInfoListener implements StreamInfoTask.DialogListener {

  final Audio280400 audio;
  final AudioItem item;

  Audio280400_StreamInfoListener(Audio280400 ui, AudioItem audioItem) {
    audio = ui;
    item = audioItem;
  }

  @Override
  public final void onMetadata(final StreamMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String lastBadHtml, int resultCode) {
    if ((resultCode == -3)
      || (resultCode == -1)) {
      audio.lastBadHtml = lastBadHtml;
    }
  }

}
