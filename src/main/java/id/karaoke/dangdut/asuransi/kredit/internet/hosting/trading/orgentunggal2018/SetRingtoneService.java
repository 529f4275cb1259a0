/*
 * Handles each start intent on the IntentService worker thread, one at a time. onHandleIntent
 * reads the AudioItem, folder and RingtoneManager type extras and passes them to setSound.
 * setSound picks the public folder and media store flag column for the type, gets the bytes
 * through openTrack and writes them with copy. From Android Q the media store entry is inserted
 * first and the file is written through it; before Q the file is written first and then registered
 * by path. Any IOException or RuntimeException ends the job and is reported as the ERROR
 * broadcast.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of a sound type (ringtone, notification or alarm), adds it
 * to the media store and makes it the default sound of that type. Broadcasts RINGTONE_SET when
 * done, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Every extra and action shares this prefix, so the names cannot clash with another app's.
	 */
	private static final String PREFIX = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	/**
	 * Used as both the connect and the read timeout for remote tracks, so a stalled server fails
	 * the job instead of holding the single worker thread, which would delay every later intent.
	 */
	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stays false when setSound throws, so every failure is broadcast as ERROR.
		boolean set = false;
		try {
			// A missing type extra gives -1, which matches no case in setSound and so returns
			// false.
			set = setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, -1));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent result = new Intent(set ? RINGTONE_SET : ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits the broadcast to receivers inside this app.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	// true when the track was copied, added and set as the default of its type
	private boolean setSound(AudioItem item, String folder, int type) throws IOException
	{
		String directory;
		String typeColumn;
		// The type decides both the public folder the file goes to and the media store column
		// flagged true for it.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: directory = Environment.DIRECTORY_RINGTONES; typeColumn = MediaStore.Audio.Media.IS_RINGTONE; break;
			case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION; break;
			case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; typeColumn = MediaStore.Audio.Media.IS_ALARM; break;
			default: return false;
		}
		if (item == null || item.uri == null || item.uri.length() == 0) {
			return false;
		}

		// the file keeps the track's own name, e.g. "tone_a.wav" for "sounds/tone_a.wav"
		String name = item.isAsset() ? item.uri : Uri.parse(item.uri).getLastPathSegment();
		// For a URL with no path segment, getLastPathSegment gives null, so the name is empty and
		// the job fails.
		name = name != null ? name.substring(name.lastIndexOf('/') + 1) : "";
		if (name.length() == 0) {
			return false;
		}
		String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(typeColumn, true);

		ContentResolver resolver = getContentResolver();
		// The stream is opened before either branch; copy closes it on every path, and the Q
		// branch closes it itself when insert returns null.
		InputStream in = openTrack(item, folder);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// the media store makes the file in the public folder; the track is written through it
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				in.close();
				return false;
			}
			try {
				copy(in, resolver.openOutputStream(uri));
			} catch (IOException | RuntimeException e) {
				// Removes the new media store row so a failed copy leaves no entry for a partial
				// file; the rethrow makes the job report ERROR.
				resolver.delete(uri, null, null);
				throw e;
			}
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			File file = new File(dir, name);
			try {
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("cannot make " + dir);
				}
				copy(in, new FileOutputStream(file));
			} catch (IOException e) {
				// A partly written file is removed before the failure goes on to onHandleIntent.
				file.delete();
				throw e;
			}
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// getContentUriForPath picks the content URI, internal or external, that the file's
			// path belongs to; DATA above ties the new row to the written file.
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri == null) {
				return false;
			}
		}
		// The default is set only after the media store row exists, because the new uri names that
		// row.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	// a bundled track from the assets, any other from its URL
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset()) {
			// A bundled track is read from the app's assets, at the path AudioItem builds from the
			// folder.
			return getAssets().open(item.getAssetPath(folder));
		}
		// Any other track is read from its uri as a URL.
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection.getInputStream();
	}

	// copies in to out and closes both
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try {
			// A null output, as openOutputStream can give, becomes an IOException, so the Q branch
			// deletes its row; in is still closed by the finally.
			if (out == null) {
				throw new IOException("no output");
			}
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
}
