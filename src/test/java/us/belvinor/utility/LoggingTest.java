/*
 * Checks Logging against Robolectric's ShadowLog. The first argument is the Android tag, and the
 * text is the second and third arguments joined by a colon. Nothing is written when the tag's
 * loggable level is above the call's level.
 */
package us.belvinor.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
	@Test
	public void writesTagAndMessageUnderDebugTagWhenLoggable() {
		ShadowLog.setLoggable("App", Log.VERBOSE);
		Logging.v("App", "Tag", "verbose");
		Logging.d("App", "Tag", "debug");
		List<LogItem> logs = ShadowLog.getLogsForTag("App");
		// Two entries arrive in call order, each at its own level.
		assertEquals(2, logs.size());
		assertEquals(Log.VERBOSE, logs.get(0).type);
		assertEquals("Tag:verbose", logs.get(0).msg);
		assertEquals(Log.DEBUG, logs.get(1).type);
		assertEquals("Tag:debug", logs.get(1).msg);
	}

	@Test
	public void silentBelowTheTagsLevel() {
		ShadowLog.setLoggable("App", Log.DEBUG);
		ShadowLog.setLoggable("Quiet", Log.INFO);
		// The long-named variants are dropped too: VERBOSE under a DEBUG tag and DEBUG under an
		// INFO tag.
		Logging.verbose("App", "Tag", "dropped");
		Logging.debug("Quiet", "Tag", "dropped");
		assertTrue(ShadowLog.getLogsForTag("App").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("Quiet").isEmpty());
	}
}
