package us.belvinor.utility;

import android.location.Location;

/**
 * Utility class designed to isolate all equality and comparison logic for the
 * Location object.
 */
public class LocationUtil {

	/**
	 * Return values for LocationUtil.compare().
	 */
	public static final int BETTER = 1;
	public static final int WORSE = -1;
	public static final int EQUALS = 0;

	/***
	 * Returns a constant based on a location consensus. This method follows the
	 * following general rules for determining whether a location is an
	 * improvement over a previous location:
	 * 
	 * The most-accurate heuristic probably should be something like: time: more
	 * recent bias of 1 standard deviation AND accuracy: more accurate by 95th /
	 * 97.5th percentile bias of 2 standard deviations
	 * 
	 * @param current
	 *            The current location
	 * @param previous
	 *            The previously saved location
	 * @return Return either WORSE,EQUALS or BETTER depending on the
	 *         comparability of the input locations.
	 */
	public static int compare(Location current, Location previous) {
		long timeDelta = (current.getTime() - previous.getTime());
		boolean evaluatedTimeStampAsEqual = (timeDelta == 0);
		boolean evaluatedTimeStampAsNewer = (timeDelta > 0);

		// The cast truncates toward zero, so accuracies differing by under 1 m count as equal: 4.6
		// against 4.0 gives 0.
		int accuracyDelta = (int) (current.getAccuracy() - previous.getAccuracy());
		boolean evaluatedAccuracyAsEqual = (accuracyDelta == 0);
		boolean evaluatedAccuracyAsMoreAccurate = (accuracyDelta < 0);

		boolean evaluatedProviderAsEqual = isSameProvider(current.getProvider(), previous.getProvider());

		// If all values are the same, then no, not better
		if (evaluatedTimeStampAsEqual && evaluatedAccuracyAsEqual && evaluatedProviderAsEqual) {
			return EQUALS;
		}

		// If the tested location is more accurate at all, I'll call it better
		// regardless of time
		if (evaluatedAccuracyAsMoreAccurate)
			return BETTER;

		// If the location is "tied" in accuracy (0 difference) but it more
		// recent, I'll go with it
		if (evaluatedTimeStampAsNewer && evaluatedAccuracyAsEqual) {
			return BETTER;
		}

		// If the location is more recent and the provider is the same as the
		// last fix
		if (evaluatedTimeStampAsNewer && (evaluatedAccuracyAsMoreAccurate || evaluatedAccuracyAsEqual)
				&& evaluatedProviderAsEqual) {
			return BETTER;
		}

		return WORSE;
	}

	/***
	 * Determines if a new provider is same as the old provider, taking in to
	 * account for the possibilities of string being null.
	 * 
	 * @return True if same provider
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
		// A null provider matches only another null; a non-null provider never equals null.
		if (provider1 == null) {
			if (provider2 == null)
				return true;
			else
				return false;
		}
		return provider1.equals(provider2);

	}

}
