/*
 * Fills the owner's track-info fields once a tag read ends, then replaces dialog 3 with dialog 2.
 * A null result still opens the info dialog with the item's title and description and empty
 * artist, album and year.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class FileTrackInfoCallback implements TrackInfoListener {
  final Audio280399 owner;
  final AudioItem item;

  FileTrackInfoCallback(Audio280399 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;

    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.clearTrackInfoItem();
    owner.showDialog(2);
  }
}
