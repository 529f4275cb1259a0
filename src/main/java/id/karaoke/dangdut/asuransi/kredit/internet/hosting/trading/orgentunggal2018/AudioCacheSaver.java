/*
 * IntentService counterpart of AudioCacheLoader that stores the given map in the same binary form.
 * Requests run one at a time on its worker thread, so two saves never share the temporary file at
 * once.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map (extra AUDIO_CACHE) to the file FILENAME in the app's files folder, on a
 * worker thread, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PKG = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(PKG + ".extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra(PKG + ".extra.AUDIO_CACHE");
        String error = null;
        // A missing name or map is reported as ERROR and nothing is written.
        if (fileName == null || fileName.length() == 0 || map == null) {
            error = "No cache to save";
        } else {
            try {
                // written beside the file, then moved over it, so a failed save keeps the old one
                final File file = getFileStreamPath(fileName);
                final File temp = new File(file.getPath() + ".tmp");
                // FileOutputStream creates or truncates the temporary file, so a leftover from an
                // earlier failed save is overwritten.
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
                    map.write(out);
                }
                // renameTo reports failure by returning false; the temporary file is then deleted
                // and the thrown IOException ends in the catch below as ERROR.
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Unable to write " + file);
                }
            } catch (IOException | RuntimeException e) {
                error = e.toString();
            }
        }

        // SAVED carries only FILENAME; ERROR adds ERROR_MESSAGE, and FILENAME may be null there.
        final Intent reply = new Intent(PKG + (error == null ? ".AudioCacheSaver.broadcast.SAVED" : ".AudioCacheSaver.broadcast.ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PKG + ".extra.FILENAME", fileName);
        if (error != null) {
            reply.putExtra(PKG + ".extra.ERROR_MESSAGE", error);
        }
        sendBroadcast(reply);
    }
}
