/*
 * Handles a tag lookup result for one item, which may be null, by filling the activity's track
 * info fields and swapping dialog 3 for dialog 2. Title and description always come from the item;
 * only artist, album and year come from the TrackInfo.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280388_TrackInfoListener
  implements TrackInfoListener
{
  final Audio280388 activity;
  final AudioItem item;

  Audio280388_TrackInfoListener(Audio280388 paramAudio280388, AudioItem paramAudioItem)
  {
    this.activity = paramAudio280388;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed first. Dialog 2 is shown only after the fields are filled and
    // showingTrackInfo is set.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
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
    // Shoutcast is blanked on both paths, so a value from an earlier item is not shown.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    // clearTrackInfoItem runs after all fields are set, immediately before the dialog opens.
    this.activity.clearTrackInfoItem();
    this.activity.showDialog(2);
  }
}
