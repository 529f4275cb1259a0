/*
 * Checks that external storage is mounted for writing, since Android reports a read-only mount as
 * a separate state.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.os.Environment;

/**
 * Cache helpers.
 */
final class CacheUtils {
    private CacheUtils() {
    }

    /**
     * @return true when the shared storage that holds the cache folder is mounted.
     */
    static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
