/*
 * Reads the tags of urls[0] on the worker thread and hands the result, or null when the source
 * cannot be read, to the listener on the main thread.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
class ItemInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	ItemInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on both the success and the failure path.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
