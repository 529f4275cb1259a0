/*
 * Holds the cache record for one URI: a mutable state, a downloaded flag, a saved play position
 * and a file path, all public fields that callers set directly.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * What the cache knows of one URI.
 */
public class CacheItem {
    /** The states of a cache item; the service broadcasts their names. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** true once the file is in the cache. */
    public boolean downloaded;

    /** The current state. */
    public CacheState state = CacheState.NONE;

    /** The saved playback position, in ms. */
    public int progress;

    /** The path of the cached file, empty when none was given. */
    public String path = "";

    /**
     * @return a new item for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call returns a fresh object, so changing it never touches another URI's record.
        return new CacheItem();
    }
}
