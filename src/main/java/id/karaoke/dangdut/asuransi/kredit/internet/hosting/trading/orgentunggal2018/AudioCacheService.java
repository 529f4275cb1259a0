/*
 * Keeps a map from audio URIs to cache items and runs downloads, saves and loads of that map
 * through three helper services: FileDownloader, AudioCacheSaver and AudioCacheLoader. Each helper
 * is started with an Intent. Its result comes back as a broadcast to one of the three inner
 * receivers, which update the map and send matching AudioCache broadcasts to the rest of the app.
 * The CacheLoadTask methods delegate to the current map and return neutral defaults once onDestroy
 * has cleared it. Switching caches goes in order: selectCache saves the loaded file, keeps the new
 * name in pendingLoadFileName, and the saver receiver starts that load once the save ends in any
 * way.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service for managing the cache of audio files from Internet URIs and
 * persisting that data.
 */
public class AudioCacheService extends Service implements CacheLoadTask {
    /** The cache map. */
    private CacheLoadTask cache;

    /** Receives the broadcasts of the file downloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles only broadcasts whose FROM_URI extra is non-empty and already known to the map;
         * broadcasts for other URIs are dropped. Each FileDownloader action is turned into a cache
         * state, and most are passed on as the matching AudioCache action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String f;

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI");
                if (f != null && f.length() > 0 && cache.contains(f)) {
                    final String downloadFileName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TO_PATH");
                    // The status is stored before the AudioCache DOWNLOADING broadcast goes out. A
                    // receiver of that broadcast that queries the service therefore already sees
                    // DOWNLOADING.
                    cache.setStatus(f, CacheItem.CacheState.DOWNLOADING);

                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", f);
                    downloadingIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TO_PATH", downloadFileName);
                    sendBroadcast(downloadingIntent);
                }
            }
            // This is a plain if rather than else-if, but an action has a single value, so at most
            // one branch below runs for a given intent.
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI");
                if (f != null && f.length() > 0 && cache.contains(f)) {
                    final String downloadFileName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TO_PATH");
                    // The item is marked downloaded before its status changes. Any listener
                    // reacting to the DOWNLOADED status can then already find the item reported as
                    // downloaded.
                    cache.setDownloaded(f, true);
                    cache.setStatus(f, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY is passed through unchanged from the downloader and defaults to
                    // false when absent, so the receiver of the AudioCache broadcast can decide
                    // whether to start playback.
                    final boolean autoplay = intent.getBooleanExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);

                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", f);
                    downloadedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TO_PATH", downloadFileName);
                    downloadedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI");
                if (f != null && f.length() > 0 && cache.contains(f)) {
                    // A cancelled download only updates the status here; no AudioCache broadcast
                    // of its own is sent from this branch.
                    cache.setStatus(f, CacheItem.CacheState.CANCELLED);
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.FileDownloader.broadcast.ERROR".equals(action)) {
                f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI");
                if (f != null && f.length() > 0 && cache.contains(f)) {
                    cache.setStatus(f, CacheItem.CacheState.ERROR);
                    // When the downloader gives a message, it is re-sent in the FILE extra of the
                    // AudioCache ERROR broadcast. Without one, broadcastError sends the same
                    // action with an empty FILE.
                    final String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILE", errorMessage);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /** Receives the broadcasts of the cache saver. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Reacts only to results for the file in savingFileName, so results for any other save are
         * ignored. SAVED, CANCELLED and ERROR all clear the saving state and then start any
         * pending load. This is how the second half of selectCache runs: for example, with a.dat
         * loaded, selectCache("b.dat") saves a.dat, and its SAVED broadcast here loads b.dat.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME");
                if (f != null && f.equals(savingFileName)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME", f);
                    sendBroadcast(savedIntent);
                    saving = false;
                    // Clearing savingFileName lets a later save of the same name start again,
                    // since saveCache skips a name equal to savingFileName.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        // loadCache already clears the pending name when it matches, so this
                        // second clear changes nothing in that case. It also empties the pending
                        // name if loadCache skipped it because that name was already loading.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME");
                if (f != null && f.equals(savingFileName)) {
                    // A cancelled save is re-broadcast under AudioCache CANCELLED with the saved
                    // file name in FILENAME.
                    broadcastCancelled(f);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME");
                if (f != null && f.equals(savingFileName)) {
                    // Even when saving the old cache fails, the pending cache is still loaded. The
                    // old map's changes are then replaced when that load finishes.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /** Receives the broadcasts of the cache loader. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Reacts only to results for the file in loadingFileName. Only LOADED changes
         * loadedFileName and the map. CANCELLED and ERROR keep the previous map and loaded name
         * while clearing the loading state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME");

                if (f != null && f.equals(loadingFileName)) {
                    loadedFileName = f;
                    // The whole map is replaced by the one carried in the AUDIO_CACHE extra, so
                    // items of the previous map are no longer reachable through this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUDIO_CACHE");
                    if (f.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The new map has no listener from this service, so the same forwarding
                    // listener as in onCreate is attached again. Without it, status changes on the
                    // loaded map would neither be broadcast nor reach the external listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String v, CacheItem.CacheState status) {
                            broadcastStatus(v, status);
                            if (listener != null) {
                                listener.onStatusChanged(v, status);
                            }
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME", f);
                    sendBroadcast(loadedIntent);
                    // The loading state is cleared only after LOADED has been broadcast. A
                    // loadCache call for the same name made during that broadcast is therefore
                    // still skipped as already loading.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME");
                if (f != null && f.equals(loadingFileName)) {
                    // The file name goes out in the FILENAME extra even though broadcastCancelled
                    // names its parameter as a URI.
                    broadcastCancelled(f);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String f = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME");
                if (f != null && f.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /** The downloader receiver. */
    private FileDownloaderReceiver downloaderReceiver;

    /** The loader receiver. */
    private AudioCacheLoaderReceiver loaderReceiver;

    /** The saver receiver. */
    private AudioCacheSaverReceiver saverReceiver;

    /** The service handler. */
    private final Handler handler = new Handler();

    /** The currently loaded file name. */
    private String loadedFileName = "";

    /** The loading file name. */
    private String loadingFileName;

    /** The pending load file name. */
    private String pendingLoadFileName = "";

    /** The state of the save operation. */
    private boolean saving;

    /** The saving file name. */
    private String savingFileName;

    /** The state of the load operation. */
    private boolean loading;

    /**
     * External listener set through setListener. It is called after each STATUS_CHANGE broadcast
     * from the map listener; null means only the broadcasts are sent.
     */
    private CacheListener listener;

    /**
     * Instantiates a new audio cache service.
     */
    public AudioCacheService() {
        // Creating a map here lets the delegating methods work even before onCreate runs. onCreate
        // keeps this map unless it is null or the EMPTY instance.
        cache = new AudioCacheMap();
    }

    /**
     * Saves the cache.
     *
     * @param name The name of the file used to save the cache.
     */
    private void saveCache(String name) {
        // Does nothing for an empty name or after the map is cleared. A request for the name
        // already being saved starts no second saver, so repeated requests for one file produce a
        // single save until the saver reports back.
        if (name != null && name.length() > 0 && cache != null) {
            if (!name.equals(savingFileName)) {
                final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The field is typed as the CacheLoadTask interface, but the extra needs the
                // concrete AudioCacheMap to be stored in the Intent, hence the cast.
                saverIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                saverIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME", name);
                saving = true;
                savingFileName = name;
                startService(saverIntent);
            }
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // With no map, for example after onDestroy, the lookup yields CacheItem.empty() instead of
        // null.
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        return "";
    }

    @Override
    public final void setListener(final CacheListener l) {
        // Replaces any previous listener; passing null stops forwarding to an outside listener,
        // while the STATUS_CHANGE broadcasts continue.
        listener = l;
    }

    @Override
    public final void setProgress(String v, int p) {
        // This and the other setters below forward to the map and silently do nothing when it has
        // been cleared.
        if (cache != null) {
            cache.setProgress(v, p);
        }
    }

    @Override
    public final void setProgressAndStatus(String v, int p, CacheItem.CacheState s) {
        if (cache != null) {
            cache.setProgressAndStatus(v, p, s);
        }
    }

    @Override
    public final void setStatus(String v, CacheItem.CacheState s) {
        if (cache != null) {
            cache.setStatus(v, s);
        }
    }

    @Override
    public final void setPath(String v, String p) {
        if (cache != null) {
            cache.setPath(v, p);
        }
    }

    @Override
    public final void setDownloaded(String v, boolean d) {
        if (cache != null) {
            cache.setDownloaded(v, d);
        }
    }

    /**
     * Download a file into the cache, unless it is already there.
     *
     * @param fromUri   The URI of the file.
     * @param overwrite Whether to download again a file that is already cached.
     * @param autoplay  Whether the file should be played once available.
     * @return true if the file is cached or its download was requested.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false without any broadcast for a null or empty URI, for a cleared map, or when
        // CacheUtils.canDownload() refuses.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Overwrite skips this shortcut entirely. With overwrite false, an item counts as
            // cached only if its file is still on disk. If the map says cached but the file at the
            // stored path is gone, the code falls through and downloads it again.
            if (!overwrite && cache.isCached(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (new File(path).exists()) {
                    // Example: overwrite false with a cached URI and existing file. The status
                    // becomes READY, ALREADY_IN_CACHE is sent with the path and autoplay flag, and
                    // true is returned without starting FileDownloader.
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    final Intent cachedIntent = new Intent();
                    cachedIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TO_PATH", path);
                    cachedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", autoplay);
                    sendBroadcast(cachedIntent);
                    return true;
                }
            }
            if (CacheUtils.canDownload()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created before the downloader is started so it has a
                // place to write. mkdirs returning false when the directory already exists is
                // harmless and ignored.
                new File(cache.getCachePath()).mkdirs();
                final String generatedPath = cache.generatePath(fromUri);
                // The generated path is stored in the map first, and TO_PATH is then read back
                // through getFilePath. The downloader receives whatever path the map reports for
                // the URI.
                cache.setPath(fromUri, generatedPath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TO_PATH", cache.getFilePath(fromUri));
                // Asks the server for audio of any subtype; the refused type list below is a
                // separate check that the downloader receives.
                downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.OVERWRITE", overwrite);
                // web pages returned instead of audio are refused
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast a generic error.
     */
    final void broadcastError() {
        // The FILE extra is an empty string, so receivers cannot tell which item or file failed.
        // It is used for downloader errors without a message and for every saver and loader error.
        final Intent errorIntent = new Intent();
        errorIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * Broadcast a change of the status of a cache item.
     *
     * @param fromUri The URI of the file.
     * @param status  The new status.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        // The state is sent as its enum name, so a receiver can rebuild it with
        // CacheState.valueOf; the URI travels in the FILE extra.
        final Intent statusIntent = new Intent();
        statusIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATUS", status.name());
        statusIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILE", fromUri);
        sendBroadcast(statusIntent);
    }

    /**
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, through which clients reach
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        // Replaces a null map or the shared EMPTY instance with a fresh one, so state set on this
        // service never lands in the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change reported by the map is broadcast as STATUS_CHANGE and then passed to
        // the external listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String v, CacheItem.CacheState status) {
                broadcastStatus(v, status);
                if (listener != null) {
                    listener.onStatusChanged(v, status);
                }
            }
        });

        // The null checks keep each receiver from being registered twice; onDestroy sets them back
        // to null after unregistering.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The saver state is reset when its receiver is registered, since no save result
                // could have been received before this point.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // Setting loadingFileName to an empty string here replaces its initial null.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent from within this application.
     *
     * @param receiver The receiver to register.
     * @param filter   The filter selecting the broadcasts.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Android 13 (API 33) added the exported flag for runtime receivers. RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out, while the app's own helper services can still
        // reach these receivers. Older versions use the two-argument overload, which has no such
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. Results of the saver started below are
        // therefore no longer handled by this instance, and no pending load is started from them.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The loaded cache is saved while the map is still set; saveCache ignores the empty name
        // used when nothing was ever loaded. Nulling the map afterwards makes every delegate
        // return its default.
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Called each time a client starts the service.
     *
     * @param intent     The intent containing request data.
     * @param flags      The flags related to the start of the service.
     * @param startCount A unique integer identifying this start request.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startCount) {
        // Dispatches on the action of each start request. For SAVE_CACHE and LOAD_CACHE, a missing
        // or empty FILENAME falls back to the same default cache file name.
        final String action = intent.getAction();
        if (action.equals("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.START")) {
            // starting the service is all that is needed
        } else if (action.equals("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.SET_ITEM")) {
            // setting an item is not handled by this service
        } else if (action.equals("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is dropped here. A refused request from a start
            // command therefore produces no broadcast.
            download(intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI"),
                    intent.getBooleanExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.OVERWRITE", false),
                    intent.getBooleanExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false));
        } else if (action.equals("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after it is killed
        // unless new start requests are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * (non-Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Check if the specified URI is known to the cache.
     *
     * @param fromUri The URI for which information is required.
     * @return true if the cache holds an item for the URI.
     */
    @Override
    public final boolean contains(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    /**
     * Check if audio file is in the cache.
     *
     * @param fromUri The URI for which information is required.
     * @return true if the file is cached.
     */
    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Retrieve the status of the specified URI.
     *
     * @param fromUri The URI for which information is required.
     * @return The status of the cache item.
     */
    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Retrieve the cached file path of the specified URI.
     *
     * @param fromUri The URI for which information is required.
     * @return The cached file path.
     */
    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Get the file name associated with a URI.
     *
     * @param fromUri The URI of the file.
     * @return The cached file name.
     */
    @Override
    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Generate a File path for a URI.
     *
     * @param fromUri The file from which the file name may be extracted or generated.
     * @return The generated path.
     */
    @Override
    public final String generatePath(String fromUri) {
        if (cache != null) {
            return cache.generatePath(fromUri);
        }
        return "";
    }

    /**
     * Load the cache.
     *
     * @param name The name of the file used to load the cache.
     */
    final void loadCache(final String name) {
        // Skips a name that is already loading. It does not wait for a save in progress;
        // selectCache avoids overlap by deferring the load through pendingLoadFileName.
        if (name != null && name.length() > 0 && cache != null) {
            if (!name.equals(loadingFileName)) {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME", name);
                loading = true;
                loadingFileName = name;
                startService(loaderIntent);

                // Clearing the pending name once its load starts keeps the saver receiver from
                // starting the same load a second time.
                if (name.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Select the cache corresponding to the provided file name.
     *
     * @param name The file name of the cache.
     */
    public final void selectCache(final String name) {
        // Example: with a.dat loaded, selectCache("b.dat") sets pending to b.dat and saves a.dat.
        // If selectCache("a.dat") is called before that save ends, it hits the last branch and
        // clears pending, so b.dat is never loaded. If a save of a.dat is already running,
        // saveCache does nothing and the running save's result triggers the pending load.
        if (name.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(name);
            } else if (!name.equals(loadedFileName)) {
                // save the current cache first, then load the pending one
                pendingLoadFileName = name;
                saveCache(loadedFileName);
            } else {
                // already active
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Cancel the specified download.
     *
     * @param fromUri The URL of the file to cancel.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Only an item in DOWNLOADING gets a CANCEL sent to FileDownloader. Queued items and
            // any other state are left unchanged. The outcome comes back through the downloader's
            // CANCELLED broadcast, which sets the status to CANCELLED.
            final CacheItem.CacheState state = cache.getStatus(fromUri);

            if (state == CacheItem.CacheState.QUEUED) {
                // queued downloads are left alone
            } else if (state == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", fromUri);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete a file from the cache.
     * <p/>
     * If the file exists then it is deleted and the status of the cache item is updated.
     * Otherwise no file exists so the status is marked as ready.
     * </p>
     *
     * @param fromUri The URI of the file to remove from private storage.
     * @return true if the file is cached and downloads are possible.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // The result is true whenever downloads are allowed and the URI is cached, even if the
        // path is empty. Deletion runs asynchronously, so true does not mean the file is gone;
        // success or failure is reported later by broadcast.
        boolean supported = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheUtils.canDownload()) {
                if (cache.isCached(fromUri)) {
                    supported = true;
                    final String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean status) {
                                    // Success marks the item not downloaded and READY, then sends
                                    // DELETED with both the URI and the removed path.
                                    if (status) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        final Intent deletedIntent = new Intent();
                                        deletedIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.DELETED");
                                        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        deletedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", fromUri);
                                        deletedIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TO_PATH", path);
                                        sendBroadcast(deletedIntent);
                                    } else {
                                        // The error message is built from a string resource
                                        // formatted with the path. Unlike broadcastError, this
                                        // ERROR broadcast carries the URI in FILE and the text in
                                        // ERROR_MESSAGE.
                                        final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                        final Intent errorIntent = new Intent();
                                        errorIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE", errorMessage);
                                        errorIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILE", fromUri);
                                        sendBroadcast(errorIntent);
                                    }
                                }
                            });

                            deleteTask.execute(path);
                        } else {
                            // A cached item whose file is already missing is reset to not
                            // downloaded and READY directly, without any DELETED broadcast.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }
        return supported;
    }

    /**
     * Broadcast a cancellation.
     *
     * @param fromUri The name of the file whose operation was cancelled.
     */
    final void broadcastCancelled(String fromUri) {
        // Used for saver and loader cancellations, so the value placed in FILENAME is a cache file
        // name rather than a download URI.
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FILENAME", fromUri);
        sendBroadcast(cancelledIntent);
    }

}
