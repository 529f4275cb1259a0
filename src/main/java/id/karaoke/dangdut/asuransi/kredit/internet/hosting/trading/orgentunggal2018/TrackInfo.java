/*
 * Holds a track's artist, album and year as final strings; readTags trims them and never passes
 * null.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * The tags read from a track file. Missing tags are empty strings.
 */
public class TrackInfo
{
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
