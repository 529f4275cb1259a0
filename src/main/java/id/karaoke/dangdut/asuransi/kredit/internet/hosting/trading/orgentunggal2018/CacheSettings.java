/*
 * Holds two package-wide static flags behind public getters; code in the package can change them
 * directly, and they start at these values when the class loads.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

/**
 * The cache settings, as plain static flags.
 */
public final class CacheSettings {
    /** Keep the downloaded mark of an item while its file exists. */
    static boolean cacheEnabled = true;

    /** Start the downloads left QUEUED. */
    static boolean autoDownloadEnabled = false;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
