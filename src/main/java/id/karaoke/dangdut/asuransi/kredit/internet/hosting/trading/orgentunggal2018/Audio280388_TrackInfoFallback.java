/*
 * Shows dialog 2 for one item using only its title and description, with artist, album, year and
 * shoutcast blanked. The assignments follow resetTrackInfo, so anything that method sets is
 * overwritten here. resetTrackInfoScroll and showingTrackInfo come last, just before showDialog.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280388_TrackInfoFallback
  implements Runnable
{
  final Audio280388 activity;
  final AudioItem item;

  Audio280388_TrackInfoFallback(Audio280388 paramAudio280388, AudioItem paramAudioItem)
  {
    this.activity = paramAudio280388;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // This gives the same result as the listener receiving null track info, except clearTrackInfoItem is
    // called before the fields are set.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.clearTrackInfoItem();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
