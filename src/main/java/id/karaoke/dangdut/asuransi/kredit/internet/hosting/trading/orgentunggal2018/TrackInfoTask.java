/*
 * Base for the background reads of track info; readTags and release are shared helpers for
 * subclasses that work with a MediaMetadataRetriever.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of one track's info. A screen keeps its running task to cancel it; a
 * cancelled task delivers nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	/**
	 * Reads artist, album and year from a retriever that has its data source. Returns null when
	 * the track has none of them.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (isEmpty(year)) {
			// a date tag starts with the year, e.g. 20080101T000000.000Z
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			if (year != null && year.matches("\\d{4}.*")) {
				year = year.substring(0, 4);
			}
		}
		// A tag counts as missing when it is null or only spaces; if all three are missing the
		// result is null.
		if (isEmpty(artist) && isEmpty(album) && isEmpty(year)) {
			return null;
		}
		return new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(year));
	}

	/**
	 * Swallows failures so a caller can release in a finally block without handling them; the
	 * retriever is unusable afterwards either way.
	 */
	static void release(MediaMetadataRetriever retriever)
	{
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing more to free
		}
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	private static String orEmpty(String s)
	{
		// Trims, so " 1999 " is stored as "1999".
		return s != null ? s.trim() : "";
	}
}
