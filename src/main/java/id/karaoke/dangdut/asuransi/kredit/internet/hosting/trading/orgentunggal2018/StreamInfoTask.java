/*
 * Fetches and parses the status page of a live stream on an AsyncTask. doInBackground builds the
 * page URL on the stream's own scheme, host and port and fetches it with a browser User-Agent. It
 * reads at most about MAX_BODY bytes through readBody and parses them into StreamMetadata. On
 * failure it returns null and leaves the reason in errorCode. onPostExecute, on the main thread,
 * hands the result to the listener, using the url and errorCode fields that the background step
 * set, so each task serves one execute call.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast v1 status page, scheme://host:port/7.html. Its
 * body, maybe wrapped in html tags, is one line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * where the song title may itself hold commas.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
	// the server answered, but the page is not a status line
	static final int ERROR_BAD_PAGE = -1;
	// the server could not be reached or the connection broke
	static final int ERROR_IO = -2;
	// there is no status page: an HTTP error answer, or a URL with no HTTP server to ask
	static final int ERROR_NO_PAGE = -3;

	/**
	 * Gets the result on the main thread. On failure onError comes first, then onMetadata with
	 * StreamMetadata.empty(), so the dialog still shows.
	 */
	interface DialogListener
	{
		void onMetadata(StreamMetadata metadata);

		// text is the stream URL, code one of the ERROR_ codes
		void onError(String text, int code);
	}

	private static final int TIMEOUT_MS = 5000;
	// a status page is short; more than this is the audio itself
	private static final int MAX_BODY = 8192;

	private final DialogListener listener;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
	 * visible on the main thread.
	 */
	private String url;
	private int errorCode;

	StreamInfoTask(DialogListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls)
	{
		// Only the first argument is used; with none, url stays null, and that null is what
		// onError reports.
		url = urls.length > 0 ? urls[0] : null;
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			// Only HTTP and HTTPS servers can be asked; e.g. an rtsp stream gets ERROR_NO_PAGE
			// without any connection being made.
			if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
				errorCode = ERROR_NO_PAGE;
				return null;
			}
			// getPort() is -1 when the stream URL has no port, and -1 here keeps the scheme's
			// default, so a stream at any path on port 8000 is asked for /7.html on port 8000.
			URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) statusPage.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTcast v1 servers give the page only to browsers; other clients get the audio
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
			// Any answer other than 200 counts as no page, without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NO_PAGE;
				return null;
			}
			StreamMetadata metadata = parse(readBody(connection.getInputStream()));
			if (metadata == null) {
				errorCode = ERROR_BAD_PAGE;
			}
			return metadata;
		} catch (MalformedURLException e) {
			errorCode = ERROR_NO_PAGE;
			return null;
		} catch (IOException e) {
			errorCode = ERROR_IO;
			return null;
		} finally {
			// The connection is closed on every path, including early returns and failures.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		// null comes only from a failure, and every failure sets errorCode first, so the code
		// passed here is always one of the ERROR_ codes.
		if (metadata == null) {
			listener.onError(url, errorCode);
			metadata = StreamMetadata.empty();
		}
		listener.onMetadata(metadata);
	}

	// reads at most MAX_BODY bytes
	private static String readBody(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			int n;
			// The size is checked before each read, so the body can pass MAX_BODY by less than one
			// buffer; an endless audio answer is cut off here instead of being read forever.
			while (out.size() < MAX_BODY && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * Parses a status line, tags removed. Returns null when it is not one.
	 */
	private static StreamMetadata parse(String body)
	{
		// For example "<b>12,1,40,100,30,128,Artist - Song, Live</b>" loses its tags and splits
		// into at most 7 fields, so the title "Artist - Song, Live" keeps its comma.
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// Spaces around a number are allowed, but any field that is not an integer makes
				// the whole page invalid.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// "&amp;" is decoded last so that "&amp;lt;" becomes the text "&lt;" and not "<".
		String song = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
		return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], song);
	}
}
