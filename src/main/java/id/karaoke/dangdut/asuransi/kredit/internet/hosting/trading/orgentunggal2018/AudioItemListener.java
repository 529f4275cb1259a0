package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Handles the result or error of a stream metadata request made for an AudioItem.
 *
 */
final class AudioItemListener implements StreamInfoTask.DialogListener {
    final Audio280386 owner;
    final AudioItem item;

    /**
     * Initialises a new instance of the AudioItemListener class.
     * 
     * @param audio Audio280386
     * @param audioItem AudioItem
     */
    AudioItemListener(final Audio280386 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata stream) {
        owner.showTrackInfo(item, stream);
    }

    /**
     * Only codes -3 and -1 keep the HTML in owner.lastBadHtml. Every other code is ignored and
     * nothing is shown.
     */
    @Override
    public final void onError(final String html, final int statusCode) {
        switch (statusCode) {
        case -3:
            // Fall through
        case -1:
            // Save the HTML
            owner.lastBadHtml = html;
            break;
        }
    }
}
