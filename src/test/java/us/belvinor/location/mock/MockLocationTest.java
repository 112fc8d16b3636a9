/*
 * Tests MockLocation with ShadowTestProviderLocationManager installed, so its test-provider calls
 * reach Robolectric's providers and the tracker's requests. trackedMockProvider must run before a
 * test publishes: it sets up the GPS test provider, then starts SGWLocation on AppService. Each
 * published fix comes back as two intents, which forwardedFix reads. The later tests cover
 * removal, refusal without the mock-location op, the builder's checks and the bearing and speed
 * helpers.
 */
package us.belvinor.location.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.belvinor.location.SGWLocationTest.nextStarted;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import us.belvinor.location.SGWLocation;
import us.belvinor.location.SGWLocationConstants;
import us.belvinor.location.SGWLocationTest.AppService;
import us.belvinor.stubs.ShadowTestProviderLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTestProviderLocationManager.class)
public class MockLocationTest {
	private static final String GPS = LocationManager.GPS_PROVIDER;

	private final Application app = RuntimeEnvironment.getApplication();
	private SGWLocation tracker;

	@After
	public void stopTracking() {
		if (tracker != null) tracker.stop();
	}

	/** A GPS test provider with the power and accuracy that SDK 31+ accepts, set up and tracked. */
	private MockLocation trackedMockProvider() {
		// Unused from Android 6.0, where it reads 0
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0);
		MockLocation mock = new MockLocation.MockLocationBuilder(app, GPS).powerRequirement(1).accuracy(1).build();
		mock.setUpMockProvider();
		tracker = new SGWLocation(app, AppService.class, 0, 0);
		assertTrue(tracker.start());
		return mock;
	}

	/** The fix that the active and then the passive receiver forwarded. */
	private Location forwardedFix() {
		// The active request's intent comes first and the passive one second; only the first one's
		// Location is returned, while the second is checked only for its action.
		Intent active = nextStarted();
		assertEquals(SGWLocationConstants.ACTION_ACTIVE_UPDATE, active.getAction());
		assertEquals(SGWLocationConstants.ACTION_ACTIVE_UPDATE, nextStarted().getAction());
		return active.getParcelableExtra(SGWLocationConstants.EXTRA_KEY_LOCATION);
	}

	@Test
	public void publishedFixesReachTheTrackersService() throws InterruptedException {
		MockLocation mock = trackedMockProvider();
		assertTrue(mock.providerEnabled());

		mock.setMockLocation(0, 0);
		Location first = forwardedFix();
		assertEquals(0, first.getLongitude(), 0);
		// Keeps the two fixes over a second apart, since speed is derived from their time
		// difference.
		Thread.sleep(1100);
		mock.setMockLocation(0, 0.001);
		Location second = forwardedFix();
		assertEquals(GPS, second.getProvider());
		assertEquals(0.001, second.getLongitude(), 0);
		// Going from (0, 0) to (0, 0.001) is due east, so the bearing is 90; the speed is metres
		// times 1000 over milliseconds, about 111 m over some 1100 ms, or near 101 m/s.
		assertEquals(90, second.getBearing(), 0.01);
		assertEquals(first.distanceTo(second) * 1000 / (second.getTime() - first.getTime()), second.getSpeed(), 0.01);
		// Accuracy 1 is the builder's setting.
		assertEquals(1, second.getAccuracy(), 0);

		// The five-argument form passes altitude, speed and bearing through instead of deriving
		// them.
		mock.setMockLocation(1, 2, 30, 4, 50);
		Location given = forwardedFix();
		assertEquals(30, given.getAltitude(), 0);
		assertEquals(4, given.getSpeed(), 0);
		assertEquals(50, given.getBearing(), 0);
		assertNull(nextStarted());
	}

	@Test
	public void removeProviderDisablesItForTheTracker() {
		MockLocation mock = trackedMockProvider();
		mock.removeProvider();
		assertFalse(mock.providerEnabled());
		Intent disabled = nextStarted();
		// Removal reaches the tracker as a provider-disabled intent naming GPS.
		assertEquals(SGWLocationConstants.ACTION_PROVIDER_DISABLED, disabled.getAction());
		assertEquals(GPS, disabled.getStringExtra("us.belvinor.location.PROVIDER_NAME"));
		// A second call finds no enabled provider and only logs
		mock.removeProvider();
	}

	@Test
	public void setUpIsRefusedUnlessThisIsTheMockLocationApp() {
		// MODE_ERRORED makes the op check in ShadowTestProviderLocationManager throw before any
		// provider is added.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		MockLocation mock = new MockLocation.MockLocationBuilder(app, GPS).powerRequirement(1).accuracy(1).build();
		assertThrows(SecurityException.class, mock::setUpMockProvider);
		assertFalse(mock.providerEnabled());
	}

	@Test
	public void buildRefusesAnEmptyProviderName() {
		// Both an empty and a null name fail at build, not at setup.
		assertThrows(IllegalArgumentException.class, () -> new MockLocation.MockLocationBuilder(app, "").build());
		assertThrows(IllegalArgumentException.class, () -> new MockLocation.MockLocationBuilder(app, null).build());
	}

	@Test
	public void bearingAndSpeedRules() {
		MockLocation mock = new MockLocation.MockLocationBuilder(app, GPS).build();
		// On the equator, going from longitude 1 to 0 is due west, and going from latitude 0 to 1
		// is due north.
		assertEquals(270, mock.getBearing(0, 1, 0, 0), 0.01);
		assertEquals(0, mock.getBearing(0, 0, 1, 0), 0.01);
		Location from = new Location(GPS);
		Location to = new Location(GPS);
		to.setLongitude(-0.001);
		assertEquals(270, mock.getBearing(from, to), 0.01);
		// Fractions of a second count; no time apart gives 0
		assertEquals(0, mock.getSpeed(from, to, 0), 0);
		assertEquals(0, mock.getSpeed(0, 0, 0, -0.001, 0), 0);
		// 0.001° of longitude on the equator is about 111 m, so a gap of 2500 ms gives about 44.5
		// m/s.
		assertEquals(from.distanceTo(to) / 2.5, mock.getSpeed(from, to, 2500), 0.01);
		assertEquals(from.distanceTo(to) / 2.5, mock.getSpeed(0, 0, 0, -0.001, 2500), 0.01);
	}
}
