/*
 * Map from source URI to CacheItem that serves as the CacheLoadTask. Every access to the items map
 * happens under this object's monitor, and setStatus tells the single CacheListener only on a real
 * change and after leaving the monitor. write and read define one byte layout that serves both the
 * cache file and parcelling, so a change to it affects both.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: URI -> CacheItem. It travels in intents as a Parcelable and is kept in a file
 * in the same binary form (see write and read).
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {
    /** An empty map, never handed to a service. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The version of the binary form. */
    private static final int VERSION = 1;

    /**
     * Guarded by this. Entries are added on demand through item() and nothing here removes them,
     * so every URI ever set is written out.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();

    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The item of a URI, added when missing. */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        final CacheItem item = items.get(fromUri);
        // Knowing a URI is not enough: only an entry with downloaded set returns true.
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        final CacheItem item = items.get(fromUri);
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getFileName(String fromUri) {
        return new File(getFilePath(fromUri)).getName();
    }

    /** The cache folder path plus a file name made from the URI: its hash and its last segment. */
    @Override
    public String generatePath(String fromUri) {
        String name = fromUri;
        for (char c : new char[] {'?', '#'}) {
            if (name.indexOf(c) >= 0) {
                name = name.substring(0, name.indexOf(c));
            }
        }
        // Only the last path segment stays, and any character other than a letter, digit, dot,
        // underscore or hyphen becomes an underscore: .../my song.mp3 gives my_song.mp3. A URI
        // ending in a slash leaves an empty name.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole URI, query included, keeps .../a/x.mp3 and .../b/x.mp3 apart.
        // Nothing here touches the map, so no lock is taken.
        return new File(getCachePath(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        final CacheItem item = items.get(fromUri);
        // Unknown URIs get CacheItem.empty() and, unlike with the setters, are not added.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's folder on shared storage (what getExternalFilesDir gives), which needs no context. */
    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018/files/audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener l) {
        listener = l;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        // Like every setter, this creates the entry for a new URI, so a progress update alone
        // makes contains() true.
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        // Progress is stored first, so when the listener hears of the new status the progress is
        // already in place.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** The listener hears of real changes only, and outside the lock. */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        final CacheListener l;
        synchronized (this) {
            final CacheItem item = item(fromUri);
            if (item.state == status) {
                return;
            }
            item.state = status;
            // The listener is read under the monitor and called after leaving it, so a callback
            // may call back into this map without blocking on it.
            l = listener;
        }
        if (l != null) {
            l.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    /** Writes the binary form: version, count, then uri, downloaded, state, progress, path. */
    synchronized void write(DataOutput out) throws IOException {
        // Entries follow HashMap iteration order, so two saves of equal maps may differ byte for
        // byte. writeUTF throws UTFDataFormatException for a key or path too long to encode.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey() != null ? entry.getKey() : "");
            out.writeBoolean(item.downloaded);
            // State is stored by enum name, so renaming a CacheState constant makes older files
            // fail in read.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeUTF(item.path != null ? item.path : "");
        }
    }

    /** Reads the binary form back. */
    static AudioCacheMap read(DataInput in) throws IOException {
        // Any first int other than 1 is rejected before anything else is read.
        if (in.readInt() != VERSION) {
            throw new IOException("Unknown cache file version");
        }
        final AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count reads no entries; a key repeated in the stream reuses its
        // CacheItem through item(), so its last record wins.
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = map.item(in.readUTF());
            item.downloaded = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Wrapping keeps bad data within IOException, the only checked failure callers
                // handle.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.path = in.readUTF();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries the same bytes as the cache file, so it passes the same VERSION check
        // on the way back. The listener is not part of them.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // a byte array stream does not fail
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
