/*
 * Gives the podcast player type: getPlayerType ignores its context and always returns
 * PlayerType.STREAM, and the private constructor stops any instance being made.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.content.Context;

/**
 * The user's podcast settings; episodes are always streamed.
 */
final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
