/*
 * Passes StreamInfoTask results to Audio280397. Metadata goes to showTrackInfo along with the
 * stored AudioItem. For error codes -3 and -1 the returned HTML is kept in lastErrorHtml, and any
 * other code is ignored.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280397StreamInfoListener implements StreamInfoTask.DialogListener {

    final Audio280397 audio;
    final AudioItem item;

    Audio280397StreamInfoListener (
        Audio280397 audio,
        AudioItem item
    ) {

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onMetadata (StreamMetadata md) {

        this.audio.showTrackInfo (this.item, md);

    }

    @Override
    public final void onError (String html, int error) {

        switch (error) {

            case -3:
            case -1:

                this.audio.lastErrorHtml = html;
                break;

        }

    }

}
