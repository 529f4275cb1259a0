/*
 * Created for one item's stream lookup; onMetadata forwards the metadata with that item to the
 * activity's showTrackInfo. On error the first argument goes into lastFailedUrl, where a later
 * qualifying error overwrites an earlier one.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280388_StreamInfoListener
  implements StreamInfoTask.DialogListener
{
  final Audio280388 activity;
  final AudioItem item;

  Audio280388_StreamInfoListener(Audio280388 paramAudio280388, AudioItem paramAudioItem)
  {
    this.activity = paramAudio280388;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    this.activity.showTrackInfo(this.item, paramStreamMetadata);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only failure codes -1 and -3 record the URL in lastFailedUrl; every other code is ignored.
    switch (code)
    {
    default: 
      return;
    case -1: 
    case -3: 
      this.activity.lastFailedUrl = url;
      return;
    }
  }
}
