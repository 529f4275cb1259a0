/*
 * Forwards the results of a stream info lookup for one track to its Audio280383 owner, which
 * receives the metadata for display or keeps the URL for certain error codes.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class TrackDialogListener implements StreamInfoTask.DialogListener {
    private final Audio280383 owner;
    private final AudioItem track;

    TrackDialogListener(Audio280383 audio280383, AudioItem audioItem) {
        this.owner = audio280383;
        this.track = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL, in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // The track given to the constructor is passed along, so the owner shows the metadata for
        // the item that was looked up.
        this.owner.showTrackInfo(this.track, streamMetadata);
    }
}
