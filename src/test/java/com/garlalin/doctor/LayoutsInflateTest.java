/*
 * Inflates every layout in R.layout into a throwaway parent inside a plain Robolectric activity.
 * It gathers the root cause of each failure instead of stopping at the first one.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout in R.layout inflates, custom views included. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failed = new ArrayList<String>();
		// The public static int fields of R.layout are the layout resource ids.
		for (Field f : R.layout.class.getFields()) {
			try {
				// attachToRoot is false, so the parent only supplies layout params.
				inflater.inflate(f.getInt(null), new FrameLayout(activity), false);
			} catch (Throwable e) {
				// Follows the cause chain to its end, because inflation wraps view constructor
				// errors.
				Throwable c = e;
				while (c.getCause() != null) {
					c = c.getCause();
				}
				failed.add(f.getName() + ": " + c);
			}
		}
		// The failure message lists one layout and its cause per line.
		assertTrue(failed.toString().replace(", ", "\n"), failed.isEmpty());
	}
}
