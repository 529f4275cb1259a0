/*
 * Passes the metadata fetched by a stream-info task to the owner's track-info display for this
 * item, and remembers the failing url only for the two error codes it handles.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280384_MetadataCallback implements StreamInfoTask.DialogListener {
    final Audio280384 owner;
    final AudioItem item;

    Audio280384_MetadataCallback(final Audio280384 param0, final AudioItem param1) {
        owner = param0;
        item = param1;
    }

    @Override
    public final void onMetadata( final StreamMetadata StreamMetadata ) {
        owner.showTrackInfo(item, StreamMetadata);
    }

    @Override
    public final void onError( final String url, final int code ) {
        // Only codes -3 and -1 store the url in owner.lastBadHtml; every other code is ignored.
        switch( code ) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }
}
