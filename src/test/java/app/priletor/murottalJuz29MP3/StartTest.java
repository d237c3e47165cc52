/*
 * Checks the start screen's navigation. Its list is taken as the content frame's first child.
 * Clicking position 11 starts Html124977. That screen's home item sends Activity000 an intent with
 * CLEAR_TOP and then finishes itself.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startScreenListsScreensAndOpensTheChosenOne() {
		Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("Surah Al-Mulk", list.getAdapter().getItem(0));
		assertEquals("About", list.getAdapter().getItem(11));

		// A null view is allowed here: the listener gets position 11, the last of the 12 entries,
		// "About".
		list.performItemClick(null, 11, 11);
		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		assertEquals(Html124977.class.getName(), next.getComponent().getClassName());

		// The screen is built with the captured intent, so it gets the same extras as a real
		// start.
		Html124977 screen = Robolectric.buildActivity(Html124977.class, next).setup().get();
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
