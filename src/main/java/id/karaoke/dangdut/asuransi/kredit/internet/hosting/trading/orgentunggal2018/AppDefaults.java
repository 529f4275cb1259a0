/*
 * Resolves a display title for share text: getDefaultTitleId supplies the application's label
 * resource id, and getTitle turns that key into text.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.content.Context;

/**
 * The app's own name, for share texts that have no track to name.
 */
final class AppDefaults
{
	private AppDefaults()
	{
	}

	// the key getTitle takes: the app's label resource
	static int getDefaultTitleId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getTitle(Context context, int key)
	{
		// A key of 0 means no string resource is available, so the label is loaded through the
		// PackageManager instead.
		return key != 0 ? context.getString(key) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
