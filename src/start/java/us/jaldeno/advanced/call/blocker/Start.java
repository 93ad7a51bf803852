/*
 * Prepares the application with Device.install, runs the launcher activity Main through its full
 * start-up under Robolectric, then prints the app name followed by one line per row of Main's
 * list.
 */
package us.jaldeno.advanced.call.blocker;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.Device;

/**
 * The start: runs the launcher activity Main in its host, Robolectric, with the phone's
 * stand-ins installed, and prints what Main's screen shows, row by row.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		// Robolectric would print the cursors that the app leaves open among the rows.
		dalvik.system.CloseGuard.setEnabled(false);
		Device.install(RuntimeEnvironment.getApplication());
		// setup takes the activity through create, start and resume, so its list adapter is in
		// place before the rows are read.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = main.getListView();
		ListAdapter adapter = list.getAdapter();
		System.out.println(main.getString(R.string.app_name));
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing a null convert view builds a fresh row for every position, including rows
			// that would be off screen.
			View row = adapter.getView(i, null, list);
			CharSequence name = ((TextView) row.findViewById(R.id.name)).getText();
			CharSequence detail = ((TextView) row.findViewById(R.id.number)).getText();
			// Each line reads "index  name", with the detail in parentheses only when it is not
			// empty.
			System.out.println(i + "  " + name + (detail.length() > 0 ? "  (" + detail + ")" : ""));
		}
	}
}
