/*
 * A callback that receives a URI and its new cache state.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * Told of each change of state of a cache item.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
