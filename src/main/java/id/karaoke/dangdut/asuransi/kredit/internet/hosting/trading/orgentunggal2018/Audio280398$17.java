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
        Audio280398.access$5100(this$0);
        this$0.trackTitle = val$a.title;
        if (trackInfo != null)
        {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        }
        else
        {
            // Blank strings, so values from a previously shown track do not carry over when no
            // info comes back.
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$a.path;
        Audio280398.access$4900(this$0);
        this$0.trackInfoShown = true;
        Audio280398.access$5300(this$0);
        this$0.showDialog(2);
    }
}
