/*
 * Runs on the owner when a track's info cannot be read: it removes dialog 3, clears the owner's
 * track info state and scroll, and fills in only the item's title and description with the other
 * fields blank. The owner's fields and showingTrackInfo are all set before dialog 2 is shown, so
 * they are in place when showDialog runs.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoErrorNotifier implements Runnable {
  final Audio280399 owner;
  final AudioItem item;

  TrackInfoErrorNotifier(Audio280399 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.clearTrackInfoItem();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
