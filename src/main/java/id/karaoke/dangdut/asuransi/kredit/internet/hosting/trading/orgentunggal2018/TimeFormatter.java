/*
 * Formats a player position in milliseconds as m:ss, or as h:mm:ss once it reaches an hour.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import java.util.Locale;

/**
 * Formats a play time for the player: m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	static String format(int millis)
	{
		// For example 3725000 ms gives 3725 s and hours 1, so "1:02:05"; 65000 gives "1:05", and a
		// negative time gives "0:00".
		int seconds = Math.max(0, millis) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
