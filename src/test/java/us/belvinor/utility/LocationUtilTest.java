/*
 * Pins down how LocationUtil.compare ranks a new fix against a previous one, using fixes that
 * carry only provider, accuracy and time.
 */
package us.belvinor.utility;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {
	private static Location fix(String provider, float accuracy, long time) {
		Location l = new Location(provider);
		l.setAccuracy(accuracy);
		l.setTime(time);
		return l;
	}

	@Test
	public void compareRules() {
		Location previous = fix("gps", 10, 1000);
		// Half a metre of accuracy difference counts as a tie, so the same time and provider give
		// EQUALS.
		assertEquals(LocationUtil.EQUALS, LocationUtil.compare(fix("gps", 10.5f, 1000), previous));
		// More accurate by a metre or more wins even when older
		assertEquals(LocationUtil.BETTER, LocationUtil.compare(fix("network", 8, 500), previous));
		// Tied accuracy: newer wins, whatever the provider
		assertEquals(LocationUtil.BETTER, LocationUtil.compare(fix("network", 10, 2000), previous));
		// With tied accuracy, the older fix loses.
		assertEquals(LocationUtil.WORSE, LocationUtil.compare(fix("gps", 10, 500), previous));
		// Ten metres coarser loses even though newer.
		assertEquals(LocationUtil.WORSE, LocationUtil.compare(fix("gps", 20, 2000), previous));
		// Same time and accuracy from another provider is not equal
		assertEquals(LocationUtil.WORSE, LocationUtil.compare(fix("network", 10, 1000), previous));
		// Null providers on both sides match.
		assertEquals(LocationUtil.EQUALS, LocationUtil.compare(fix(null, 10, 1000), fix(null, 10, 1000)));
	}
}
