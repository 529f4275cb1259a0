/*
 * Passes stream metadata to showTrackInfo together with the item it was requested for. On error,
 * it keeps the response text for two codes and ignores the rest.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class StreamMetadataListener implements StreamInfoTask.DialogListener {
    final Audio280378 activity;
    final AudioItem item;

    StreamMetadataListener(Audio280378 audioActivity, AudioItem trackItem) {
        this.activity = audioActivity;  this.item = trackItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // only these two error codes keep the raw response
        switch(errorCode) {
            case -3:
            case -1:
                // Overwrites any earlier value; nothing is shown to the user from here.
                activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
