/*
 * Created per lookup for one item: onMetadata passes that item with the metadata to showTrackInfo.
 * onError overwrites lastBadHtml for the two kept codes, so only the latest qualifying message
 * remains.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Records an error message for metadata fetching. Metadata itself is passed on to the activity.
 */
final class Audio280398_StreamInfoListener implements StreamInfoTask.DialogListener {
    final Audio280398 owner;
    final AudioItem item;

    Audio280398_StreamInfoListener(Audio280398 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. All other codes are ignored.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = message;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }
}
