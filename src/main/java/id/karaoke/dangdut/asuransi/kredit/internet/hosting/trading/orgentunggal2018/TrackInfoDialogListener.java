package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackInfoDialogListener implements TrackInfoListener {
  final Audio280399 owner;
  final AudioItem item;

  TrackInfoDialogListener(Audio280399 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio280399.access$5100(owner);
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
    Audio280399.access$4900(owner);
    owner.showingTrackInfo = true;
    Audio280399.access$5300(owner);
    owner.showDialog(2);
  }
}
