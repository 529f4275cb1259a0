/*
 * Title and description always come from the captured item. Artist, album and year come from the
 * lookup result when it is non-null. Shoutcast is blanked on every path.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * On track info, replaces the progress dialog with dialog 2 and fills the track fields from this
 * item.
 */
final class Audio280398_TrackInfoListener
        implements TrackInfoListener
{
    final Audio280398 owner;
    final AudioItem item;

    Audio280398_TrackInfoListener(Audio280398 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Blank strings, so values from a previously shown track do not carry over when no
            // info comes back.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // showingTrackInfo is set and clearTrackInfoItem called before showDialog, so both are in
        // place when dialog 2 is created.
        owner.showingTrackInfo = true;
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
