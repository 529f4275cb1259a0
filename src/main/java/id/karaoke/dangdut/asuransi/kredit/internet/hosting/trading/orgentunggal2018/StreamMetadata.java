/*
 * Holds the seven status-line values that StreamInfoTask.parse reads, in that order; all fields
 * are final.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * What a stream's server reports on its status page.
 */
public class StreamMetadata
{
	/**
	 * All zeros and an empty title; a parsed status line of zeros is a different object, so
	 * comparing with == still tells the two apart.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	// non-zero when the server has a source online
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	/**
	 * Kept private behind the getter because the constructor replaces null with "".
	 */
	private final String songTitle;

	// the arguments are in the order of the status line
	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The shared instance that stands for "no status". Callers compare with ==.
	 */
	public static StreamMetadata empty()
	{
		return EMPTY;
	}

	// never null
	public String getSongTitle()
	{
		return songTitle;
	}
}
