/*
 * Robolectric checks of TimeChecker, whose stored time for a key outlives the instance that stored
 * it, and of KaUtil.startActivity, which builds an intent from comma-separated names and values.
 */
package cn.melvazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KaUtilTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void timeCheckerHoldsForTheSpanAcrossRestarts() {
		TimeChecker checker = new TimeChecker(app);
		assertFalse(checker.check("homePageBuff", 60000));
		// A new instance returns true within the span, so the time kept by the first call is
		// stored outside the object and not in its fields.
		assertTrue(new TimeChecker(app).check("homePageBuff", 60000));
		assertFalse(checker.check("homePageBuff", 0));	// the span has passed: now is kept again
		assertTrue(checker.check("homePageBuff", 60000));
	}

	@Test
	public void startActivityPairsTheExtrasByPosition() {
		// startActivity starts through the static context, so the test sets it before the call.
		KaUtil.context = app;
		assertTrue(KaUtil.startActivity(WebBrowserActivity.class, "url,aschild", "http://a.example/,true"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("http://a.example/", intent.getStringExtra("url"));
		assertEquals("true", intent.getStringExtra("aschild"));
		// The starter is the application, not an activity, so the new-task flag must be on the
		// intent.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
