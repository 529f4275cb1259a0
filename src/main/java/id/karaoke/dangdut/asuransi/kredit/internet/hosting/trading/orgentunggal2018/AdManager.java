/*
 * Gives screens two static ad hooks, loadContentAd and refresh, which callers may invoke in any
 * order; both return at once, and the private constructor prevents instances.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad and leaves the ad layout empty.
 */
final class AdManager
{
	private AdManager()
	{
	}

	static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
	}

	static void refresh()
	{
	}
}
