/*
 * Tests SGWLocation against Robolectric's own ShadowLocationManager, with no test-provider shadow.
 * Each test starts tracking aimed at AppService and changes provider state or simulates fixes
 * through the shadow. It then reads back the intents the library started and counts the update
 * requests per provider. A simulated fix is forwarded once for each request listening to its
 * provider, so a started tracker yields two intents per GPS fix. The @After hook stops any tracker
 * so requests and receivers do not carry into the next test.
 */
package us.belvinor.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SGWLocationTest {
	/** The app's own Service; Robolectric only records the intents started for it. */
	public static class AppService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	private static final String GPS = LocationManager.GPS_PROVIDER;
	private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
	private static final String PASSIVE = LocationManager.PASSIVE_PROVIDER;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowLocationManager locationManager =
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	private SGWLocation tracker;

	@After
	public void stopTracking() {
		// Null when a test never built one or failed before doing so.
		if (tracker != null) tracker.stop();
	}

	/**
	 * Longitude is fixed at -71, and the time is set ageMillis before now, so 60 * 60 * 1000 gives
	 * a fix one hour old.
	 */
	static Location fix(String provider, double lat, float accuracy, long ageMillis) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(-71);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis() - ageMillis);
		return l;
	}

	/** The next intent the library started, after pending broadcasts are delivered. */
	public static Intent nextStarted() {
		// Returns null once no started intent is left, which the tests use to prove nothing more
		// was sent.
		ShadowLooper.idleMainLooper();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	private void assertLocationUpdate(double lat) {
		Intent i = nextStarted();
		assertEquals(AppService.class.getName(), i.getComponent().getClassName());
		assertEquals(SGWLocationConstants.ACTION_ACTIVE_UPDATE, i.getAction());
		assertEquals(lat, ((Location) i.getParcelableExtra(SGWLocationConstants.EXTRA_KEY_LOCATION)).getLatitude(), 0);
	}

	private void assertDisabled(String provider) {
		Intent i = nextStarted();
		assertEquals(SGWLocationConstants.ACTION_PROVIDER_DISABLED, i.getAction());
		assertEquals(provider, i.getStringExtra("us.belvinor.location.PROVIDER_NAME"));
	}

	private int requests(String provider) {
		// Counts the PendingIntents registered for updates from that provider: 1 means one
		// request, 0 means none.
		return locationManager.getLocationUpdatePendingIntents(provider).size();
	}

	@Test
	public void trackingForwardsActiveAndPassiveFixesToTheService() {
		tracker = new SGWLocation(app, AppService.class);
		assertTrue(tracker.start());
		// GPS is enabled and network disabled by default here (see providerQueries), so a default
		// start requests GPS plus passive.
		assertEquals(1, requests(GPS));
		assertEquals(1, requests(PASSIVE));

		locationManager.simulateLocation(fix(GPS, 42, 5, 0));
		// Two identical intents arrive, one from the GPS request and one from the passive request,
		// both under the active action.
		assertLocationUpdate(42);
		assertLocationUpdate(42);
		assertNull(nextStarted());
	}

	@Test
	public void startFallsBackToNetworkThenPassiveThenFails() {
		locationManager.setProviderEnabled(GPS, false);
		locationManager.setProviderEnabled(NETWORK, true);
		tracker = new SGWLocation(app, AppService.class, null);
		// The three-argument constructor given null still starts, and with GPS off it falls back
		// to network.
		assertTrue(tracker.start());
		assertEquals(1, requests(NETWORK));
		tracker.stop();

		locationManager.setProviderEnabled(NETWORK, false);
		assertTrue(tracker.start());
		// With neither GPS nor network enabled, only the passive request is left.
		assertEquals(0, requests(GPS) + requests(NETWORK));
		assertEquals(1, requests(PASSIVE));
		tracker.stop();

		locationManager.setProviderEnabled(PASSIVE, false);
		// With passive off too, start returns false and registers nothing.
		assertFalse(tracker.start());
		assertEquals(0, requests(PASSIVE));
	}

	@Test
	public void nullServiceClassIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> new SGWLocation(app, null));
		assertThrows(IllegalArgumentException.class, () -> new SGWLocation(app, null, null));
		assertThrows(IllegalArgumentException.class, () -> new SGWLocation(app, null, 0, 0));
		assertThrows(IllegalArgumentException.class, () -> new SGWLocation(app, null, 0, 0, null));
	}

	@Test
	public void losingGpsReportsItAndMovesToNetwork() {
		locationManager.setProviderEnabled(NETWORK, true);
		tracker = new SGWLocation(app, AppService.class, 0, 0);
		tracker.start();
		assertEquals(1, requests(GPS));

		// Disabling a tracked provider sends a disabled intent and moves the request from GPS to
		// network.
		locationManager.setProviderEnabled(GPS, false);
		assertDisabled(GPS);
		assertEquals(0, requests(GPS));
		assertEquals(1, requests(NETWORK));
		locationManager.simulateLocation(fix(NETWORK, 43, 30, 0));
		assertLocationUpdate(43);
		assertLocationUpdate(43);

		// With no provider left the active request is dropped and stop() still runs
		locationManager.setProviderEnabled(NETWORK, false);
		assertDisabled(NETWORK);
		assertEquals(0, requests(NETWORK));
	}

	@Test
	public void stopRemovesRequestsAndReceivers() {
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		tracker = new SGWLocation(app, AppService.class);
		tracker.start();
		tracker.stop();
		assertEquals(0, requests(GPS) + requests(PASSIVE));
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
		tracker.stop();
	}

	@Test
	public void providerQueries() {
		tracker = new SGWLocation(app, AppService.class);
		assertTrue(tracker.getAllEnabledProviders().contains(GPS));
		assertFalse(tracker.getAllEnabledProviders().contains(NETWORK));
		assertTrue(tracker.gpsProviderEnabled());
		assertFalse(tracker.networkProviderEnabled());
		assertEquals(GPS, tracker.getBestProvider(null, true));
		locationManager.setProviderEnabled(NETWORK, true);
		assertTrue(tracker.networkProviderEnabled());
	}

	@Test
	public void bestCachedFixIsTheMostAccurateRecentOne() {
		// Both fixes are fresh, so GPS at 10 m beats network at 50 m, and a fresh enough cache
		// asks for no new fix.
		locationManager.setLastKnownLocation(GPS, fix(GPS, 1, 10, 0));
		locationManager.setLastKnownLocation(NETWORK, fix(NETWORK, 2, 50, 0));
		tracker = new SGWLocation(app, AppService.class);
		assertEquals(1, tracker.getBestCachedLocation().getLatitude(), 0);
		assertEquals(0, requests(GPS));
	}

	@Test
	public void staleOrCoarseCacheAsksForOneFreshFix() {
		tracker = new SGWLocation(app, AppService.class);
		// Too old: the newest stale fix is still returned
		locationManager.setLastKnownLocation(GPS, fix(GPS, 1, 10, 60 * 60 * 1000));
		locationManager.setLastKnownLocation(NETWORK, fix(NETWORK, 2, 10, 2 * 60 * 60 * 1000));
		assertEquals(1, tracker.getBestCachedLocation().getLatitude(), 0);
		locationManager.simulateLocation(fix(GPS, 3, 5, 0));
		// Only one intent arrives, from the one-shot request, with no passive listener because
		// tracking never started; the fix at latitude 4 then reaches no one.
		assertLocationUpdate(3);
		locationManager.simulateLocation(fix(GPS, 4, 5, 0));
		assertNull(nextStarted());

		// Too coarse for the asked distance
		assertEquals(4, tracker.getBestCachedLocation(2, 60000).getLatitude(), 0);
		locationManager.simulateLocation(fix(GPS, 5, 5, 0));
		assertLocationUpdate(5);
		assertNull(nextStarted());
	}
}
