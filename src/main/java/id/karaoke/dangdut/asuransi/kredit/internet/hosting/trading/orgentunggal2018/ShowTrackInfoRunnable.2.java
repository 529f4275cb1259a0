package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio280399 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio280399 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio280399.access$5100(owner);
    Audio280399.access$5300(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio280399.access$4900(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
