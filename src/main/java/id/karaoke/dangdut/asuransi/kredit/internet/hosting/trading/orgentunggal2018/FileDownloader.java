/*
 * Runs as an IntentService, so downloads are handled one at a time on one worker thread while
 * onStartCommand runs on the main thread as each intent arrives. A CANCEL is recorded in the
 * shared concurrent set on arrival, the copy loop checks that set between reads, and the CANCEL's
 * own later turn clears any mark left over. Each download is written to TO_PATH plus ".part" and
 * renamed only when complete. Every outcome is reported by broadcast, not returned.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time on a worker thread, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (extras FROM_URI, TO_PATH, AUTOPLAY;
 * ERROR adds ERROR_MESSAGE). The action CANCEL with FROM_URI stops that download.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of the action, broadcast and extra names; senders and receivers must build identical
     * strings.
     */
    private static final String PKG = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018";

    private static final String ACTION_CANCEL = PKG + ".FileDownloader.action.CANCEL";

    /** URIs asked to stop. A CANCEL is kept until its own turn in the queue comes, or it stops a download. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The queue would hold a CANCEL back behind the very download it stops, so it is marked
        // here, on arrival. It is still queued, so the service stops itself as usual.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(PKG + ".extra.FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(PKG + ".extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before it has run: the mark has done its work
            if (fromUri != null) {
                cancelled.remove(fromUri);
            }
            return;
        }
        final String toPath = intent.getStringExtra(PKG + ".extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra(PKG + ".extra.AUTOPLAY", false);
        // Missing or empty source or target fails at once; a null fromUri is still put into the
        // ERROR broadcast.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", fromUri, toPath, autoplay, "Nothing to download");
            return;
        }

        final File target = new File(toPath);
        // a file at TO_PATH is always whole: downloads are written to a .part file first
        if (target.exists() && !intent.getBooleanExtra(PKG + ".extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not HTTP fails this cast with a ClassCastException, which
            // the RuntimeException catch reports as ERROR; connection is still null then, hence
            // the check in finally.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(PKG + ".extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, becomes an ERROR.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra(PKG + ".extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is cut at the first ';' and lower-cased, so "Audio/MPEG; charset=x"
            // is compared as "audio/mpeg"; the refused list needs lower-case entries to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }

            // Sent only after the response is accepted, so a refused request goes straight to
            // ERROR.
            broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // remove both tests and clears the mark, so the CANCEL's later turn finds
                    // nothing. The chunk just read is dropped, and the check runs once per read of
                    // up to 8192 bytes.
                    if (cancelled.remove(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
            if (stopped) {
                part.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay, null);
                return;
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
        } catch (IOException | RuntimeException e) {
            // Any failure, a partial write included, deletes the .part file before reporting.
            part.delete();
            // Falls back to toString when the exception has no message, so ERROR_MESSAGE is never
            // null.
            broadcast("ERROR", fromUri, toPath, autoplay, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends PKG.FileDownloader.broadcast.<what>. */
    private void broadcast(String what, String fromUri, String toPath, boolean autoplay, String errorMessage) {
        final Intent intent = new Intent(PKG + ".FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PKG + ".extra.FROM_URI", fromUri);
        intent.putExtra(PKG + ".extra.TO_PATH", toPath);
        intent.putExtra(PKG + ".extra.AUTOPLAY", autoplay);
        if (errorMessage != null) {
            intent.putExtra(PKG + ".extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
