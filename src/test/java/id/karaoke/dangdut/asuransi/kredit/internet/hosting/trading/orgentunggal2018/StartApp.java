/*
 * Runs the app under Robolectric without a device and prints what the launcher offers. With no
 * screen property it lists the launcher entries. With one, it clicks the matching entry, builds
 * the activity that the click asked for, and prints that screen's rows. The service binding is
 * registered before any activity is set up, because screens may bind while being created.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start runner, left out of the normal test run (pom.xml):
 * mvn -q test -Dtest=StartApp [-Dscreen=AudioNNNNNN]
 * It does the host's part: starts the launcher and prints its screens; given a screen's name it
 * opens that screen from the launcher and prints its track list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws ClassNotFoundException
	{
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Any bind request for AudioService is answered with this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));

		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Assumes the launcher's content root holds a ListView as its first child; otherwise the
		// cast throws.
		ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// Entries here line up by index with the list adapter's items, which the loops below rely
		// on.
		String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
		String wanted = System.getProperty("screen", "");
		if (wanted.length() == 0) {
			System.out.println(launcher.getTitle() + ": " + classes.length + " screen(s)");
			for (int i = 0; i < classes.length; i++) {
				// Prints the simple class name, e.g. "a.b.Audio000123" prints "Audio000123".
				System.out.println("  " + screens.getAdapter().getItem(i) + " (" + classes[i].substring(classes[i].lastIndexOf('.') + 1) + ")");
			}
			return;
		}

		int position = 0;
		// Matching on "." plus the name means "Audio1" matches "x.Audio1" but not "x.MyAudio1";
		// the first match wins.
		while (position < classes.length && !classes[position].endsWith("." + wanted)) {
			position++;
		}
		assertTrue("no screen " + wanted + " in the launcher", position < classes.length);
		shadowOf(screens).performItemClick(position);
		// The recorded intent is reused, so the built screen gets the launcher's extras.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// Runs tasks posted during setup so the list is filled before it is counted.
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = list.getAdapter();
		// A screen with no adapter reports 0 tracks.
		int count = adapter != null ? adapter.getItemCount() : 0;
		System.out.println(screen.getTitle() + ": " + count + " track(s)");
		for (int i = 0; i < count; i++) {
			// Each row is created and bound by hand, so off-screen positions print too.
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(row, i);
			System.out.println("  " + (i + 1) + ". " + ((TextView) row.itemView.findViewById(R.id.track_row_title)).getText()
					+ " - " + ((TextView) row.itemView.findViewById(R.id.track_row_description)).getText());
		}
	}
}
