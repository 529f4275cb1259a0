package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280388$17
  implements TrackInfoListener
{
  final Audio280388 activity;
  final AudioItem item;

  Audio280388$17(Audio280388 paramAudio280388, AudioItem paramAudioItem)
  {
    this.activity = paramAudio280388;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoReceived(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed first. Dialog 2 is shown only after the fields are filled and
    // showingTrackInfo is set.
    this.activity.removeDialog(3);
    Audio280388.access$5100(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // With no track info, artist, album and year are set to empty strings so values from an
      // earlier item are not kept.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio280388.access$4900(this.activity);
    this.activity.showingTrackInfo = true;
    Audio280388.access$5300(this.activity);
    this.activity.showDialog(2);
  }
}
