package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Receives the tags of a track on the main thread.
 */
interface TrackInfoListener
{
	// info is null when the track has no tags or they could not be read
	void onTrackInfo(TrackInfo info);
}
