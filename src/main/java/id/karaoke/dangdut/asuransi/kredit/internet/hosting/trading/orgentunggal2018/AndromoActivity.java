/*
 * Subclasses supply their layout and their answers to the abstract queries, and this class drives
 * them in a fixed order. onCreate sets the content, then wires the toolbar. onPostCreate reports
 * the theme's primary colour to the subclass. Choosing Up in the menu returns to MainActivity.
 * setContentView must run before the toolbar lookup, or no toolbar is found and the action bar
 * stays unset.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar and the Up arrow back to the
 * launcher, and hands the toolbar colour to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen has a parent to go Up to.
	 */
	public static class NavigationHelper
	{
		/**
		 * Reachable only for an AndromoActivity whose getParentClassNamesArray has at least one
		 * entry; any other Activity gives false, and style is never read.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	// called once the screen is built, with the toolbar colour; -1 asks for the theme's colours
	protected abstract void onToolbarSwatchReady(int swatchColor, int accentColor);

	protected abstract void setContentView();

	// no ads are loaded late, see AdManager
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subclass layout must be in place here, because findViewById below searches only
		// content that is already set.
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A layout without R.id.toolbar, or a subclass returning false from isToolbarEnabled,
		// keeps the default action bar, and no Up arrow is enabled here.
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the screen's views exist when the subclass receives colorPrimary
		// resolved from the current theme; the accent argument is always -1.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
	{
		// True if the framework's menu handling returns true or the caller already handled the
		// menu; inflater is not used.
		return super.onCreateOptionsMenu(menu) || handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up leads back to the launcher's list of screens
		if (item.getItemId() == android.R.id.home) {
			// CLEAR_TOP brings an existing MainActivity forward and drops the screens above it
			// instead of stacking a new copy; finish then closes this screen.
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
