/*
 * Receives the outcome of resolving one audio item for the Audio280403 screen. A resolved result
 * goes to access$3100 together with the item captured at construction, while an error of -1 or -3
 * only stores the returned HTML in the screen's lastBadHtml.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

final class Audio280403_StreamInfoListener implements TrackResolver.AudioEventListener {
	final Audio280403 owner;
	final AudioItem item;
	
	Audio280403_StreamInfoListener(Audio280403 owner, AudioItem item) { this.owner = owner; this.item = item; }
	
	@Override
	public final void onTrackResolved(AudioItemData d) {
		// The item captured when this listener was created is passed along with the resolved data.
		Audio280403.access$3100(this.owner, this.item, d);
	}
	@Override
	public final void onResolveError(String bad_html, int error) {
		// only these error codes keep the returned HTML
		switch (error) {
			case -3:
			case -1:
				// Other codes leave lastBadHtml untouched, so it keeps the HTML from the last -1
				// or -3 failure.
				this.owner.lastBadHtml = bad_html;
				break;
			default:
				break;
		} // end switch (error)
	}
}
