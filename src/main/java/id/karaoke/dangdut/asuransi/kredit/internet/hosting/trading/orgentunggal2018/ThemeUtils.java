/*
 * Reads colours and resources from themes with static helpers; each styled-attributes array is
 * read first and then recycled.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	// the colour an attribute of the context's theme holds, 0 if none
	static int resolveColor(Context context, int attr)
	{
		// Reads the attribute from the context's own theme; the value is copied out before recycle
		// returns the array to its pool.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	// the style or resource an attribute of the context's theme names, 0 if none
	static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs true follows attribute references to the final value; an unknown attribute,
		// or one holding a literal value, gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme obtainTheme(Context context, int styleRes)
	{
		// A new theme on each call, so applying styleRes never changes the context's own theme.
		Resources.Theme theme = context.getResources().newTheme();
		// force true lets the style's values replace ones the new theme already holds.
		theme.applyStyle(styleRes, true);
		return theme;
	}

	// the text colour of a toolbar theme, used for the player's controls
	static int getPrimaryColor(Resources.Theme theme)
	{
		TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		// Falls back to a fixed colour when the theme has no textColorPrimary.
		int color = values.getColor(0, 0xdfffffff);
		values.recycle();
		return color;
	}

	// the accent colour of a toolbar theme, or the given colour when it has none
	static int getSecondaryColor(Resources.Theme theme, int fallback)
	{
		// Reads the app's own colorAccent attribute, not a platform one.
		TypedArray values = theme.obtainStyledAttributes(new int[] {R.attr.colorAccent});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
