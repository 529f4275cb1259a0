/*
 * Deletes every given path on the AsyncTask worker thread and passes one combined result to the
 * optional callback on the main thread.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /** Gets the result: true when none of the files is left. */
    public interface DeleteCallback {
        void onResult(boolean status);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            final File file = new File(path);
            // A path with no file counts as deleted, so only an existing file that fails to delete
            // makes the result false, and the loop goes on past it.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
