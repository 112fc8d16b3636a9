package us.belvinor.utility;

import android.util.Log;

/**
 * All output goes under the single logcat tag debugTag; tag only prefixes the message text.
 */
public class Logging {

	public static void v(String debugTag, String tag, String entry) {
		verbose(debugTag, tag, entry);
	}

	public static void d(String debugTag, String tag, String entry) {
		debug(debugTag, tag, entry);
	}

	/***
	 * Wrapper method the writes to Logcat and only write if Log.VERBOSE is
	 * loggable
	 * 
	 * @param tag
	 *            The tag the supplies which activity/class context the event
	 *            originated in.
	 * @param message
	 *            The message to put in the log.
	 */
	public static void verbose(String debugTag, String tag, String message) {
		// Loggability is checked against debugTag, not tag. Output is "tag:message", with a null
		// tag printed as "null".
		if (Log.isLoggable(debugTag, Log.VERBOSE)) {
			Log.v(debugTag, tag + ":" + message);
		}
	}

	/***
	 * Wrapper method the writes to Logcat and only write if Log.DEBUG is
	 * loggable
	 * 
	 * @param tag
	 *            The tag the supplies which activity/class context the event
	 *            originated in.
	 * @param message
	 *            The message to put in the log.
	 */
	public static void debug(String debugTag, String tag, String message) {
		if (Log.isLoggable(debugTag, Log.DEBUG)) {
			Log.d(debugTag, tag + ":" + message);
		}
	}

}
