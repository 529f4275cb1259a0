/*
 * Declares the cache queries and field setters of a cache map, each keyed by source URI, and a
 * listener for state changes. Single-field setters change one value, while setProgressAndStatus
 * sets the position and the state in one call.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * The cache queries and updates, keyed by URI. AudioCacheMap holds them, AudioCacheService
 * passes them on to its map.
 */
public interface CacheLoadTask {
    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String generatePath(String fromUri);

    CacheItem getItem(String fromUri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);
}
