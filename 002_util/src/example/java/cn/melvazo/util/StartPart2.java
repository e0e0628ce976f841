/*
 * Example entry that opens Start.URL in part 2's fullscreen browser and then calls Start.show on
 * the application.
 */
package cn.melvazo.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Part 2's start: opens a page in its own WebBrowserFullscreenActivity through startMe. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPart2 {
	@Test
	public void start() throws Exception {
		// This startMe takes no aschild argument, unlike the three-argument form the tests call.
		WebBrowserFullscreenActivity.startMe(RuntimeEnvironment.getApplication(), Start.URL);
		Start.show(RuntimeEnvironment.getApplication());
	}
}
