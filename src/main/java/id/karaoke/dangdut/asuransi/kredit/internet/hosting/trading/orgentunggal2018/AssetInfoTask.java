/*
 * Runs a MediaMetadataRetriever over the byte range of an AssetFileDescriptor in doInBackground
 * and turns its tags into a TrackInfo through readTags. The result is handed to the listener in
 * onPostExecute; on failure that result is null.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. The task closes the descriptor it is given.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		// Only the first descriptor is read; executing with none throws
		// ArrayIndexOutOfBoundsException.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to this asset's slice of the packaged file, so
			// neighbouring data is not parsed.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A RuntimeException from setDataSource or readTags becomes a null result, so the
			// listener is still called.
			return null;
		} finally {
			// The retriever is released and the descriptor closed on every path, success or
			// failure.
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
