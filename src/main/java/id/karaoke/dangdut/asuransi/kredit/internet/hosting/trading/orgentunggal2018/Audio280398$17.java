package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * On track info, replaces the progress dialog with dialog 2 and fills the track fields from this
 * item.
 */
final class Audio280398$17
        implements TrackInfoListener
{
    final Audio280398 this$0;
    final AudioItem val$a;

    Audio280398$17(Audio280398 activity, AudioItem audioItem)
    {
        this$0 = activity;
        val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Blank strings, so values from a previously shown track do not carry over when no
            // info comes back.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.clearTrackInfoItem();
        this$0.showDialog(2);
    }
}
