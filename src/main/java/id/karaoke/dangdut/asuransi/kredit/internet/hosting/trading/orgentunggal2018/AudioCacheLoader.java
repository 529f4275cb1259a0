/*
 * IntentService that restores an AudioCacheMap saved by AudioCacheSaver. Requests run one at a
 * time on its worker thread, so two reads never overlap, and the caller learns the outcome only
 * from the broadcast.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the file FILENAME in the app's files folder, on a worker thread, then
 * broadcasts LOADED with FILENAME and the map in AUDIO_CACHE, or ERROR with FILENAME. A missing
 * file is an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PKG = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply broadcast at all.
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(PKG + ".extra.FILENAME");
        AudioCacheMap map = null;
        String error = null;
        // A missing or empty name is reported as ERROR without touching the disk.
        if (fileName == null || fileName.length() == 0) {
            error = "No cache file named";
        } else {
            try {
                final File file = getFileStreamPath(fileName);
                if (file.exists()) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                        map = AudioCacheMap.read(in);
                    }
                } else {
                    map = new AudioCacheMap();
                }
            } catch (IOException | RuntimeException e) {
                // Runtime failures are caught too, so every non-null intent ends in exactly one
                // broadcast.
                error = e.toString();
            }
        }

        // The action depends only on whether error is set. FILENAME is echoed either way, possibly
        // null, so a receiver can match the reply to its request.
        final Intent reply = new Intent(PKG + (error == null ? ".AudioCacheLoader.broadcast.LOADED" : ".AudioCacheLoader.broadcast.ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PKG + ".extra.FILENAME", fileName);
        if (error == null) {
            reply.putExtra(PKG + ".extra.AUDIO_CACHE", map);
        } else {
            reply.putExtra(PKG + ".extra.ERROR_MESSAGE", error);
        }
        sendBroadcast(reply);
    }
}
