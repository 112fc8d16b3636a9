/*
 * Drives the whole library under Robolectric. The test grants this app the mock-location op, sets
 * up a GPS test provider with MockLocation and starts SGWLocation aimed at TrackingService. It
 * then publishes three route points and removes the provider. After each step, deliver() hands
 * every intent the library started to a fresh TrackingService, which prints it, so output appears
 * in route order and ends with the provider-disabled line.
 */
package us.belvinor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import us.belvinor.location.SGWLocation;
import us.belvinor.location.SGWLocationConstants;
import us.belvinor.location.mock.MockLocation;
import us.belvinor.stubs.ShadowTestProviderLocationManager;

/**
 * The library at work as an app uses it, with Robolectric as the host:
 * mvn -q test -Dtest=TrackingExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTestProviderLocationManager.class)
public class TrackingExample {

	/** The app's Service: prints each intent the library sends it. */
	public static class TrackingService extends Service {
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Only the provider-disabled action carries a provider name; every other action is
			// read as carrying a Location extra.
			if (SGWLocationConstants.ACTION_PROVIDER_DISABLED.equals(intent.getAction())) {
				System.out.println(intent.getAction() + " " + intent.getStringExtra("us.belvinor.location.PROVIDER_NAME"));
			} else {
				Location l = intent.getParcelableExtra(SGWLocationConstants.EXTRA_KEY_LOCATION);
				System.out.printf("%s %s %.4f, %.4f speed %.1f m/s bearing %.0f%n", intent.getAction(),
						l.getProvider(), l.getLatitude(), l.getLongitude(), l.getSpeed(), l.getBearing());
			}
			return START_NOT_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Test
	public void trackAShortRoute() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// The user picks the app as the mock-location app in the device's developer options
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

		// The app's calls
		MockLocation mock = new MockLocation.MockLocationBuilder(app, LocationManager.GPS_PROVIDER)
				.powerRequirement(1).accuracy(1).build();
		// Needs the op granted above, since ShadowTestProviderLocationManager's addTestProvider
		// throws SecurityException otherwise.
		mock.setUpMockProvider();
		SGWLocation tracker = new SGWLocation(app, TrackingService.class, 0, 0);
		tracker.start();
		double[][] route = { { 42.3601, -71.0589 }, { 42.3605, -71.0589 }, { 42.3605, -71.0583 } };
		for (int i = 0; i < route.length; i++) {
			// Keeps fixes over a second apart so consecutive ones get distinct times; the first
			// leg, 0.0004° of latitude or about 44 m north, should print near 40 m/s.
			if (i > 0) Thread.sleep(1100);
			mock.setMockLocation(route[i][0], route[i][1]);
			deliver(app);
		}
		// Removal reaches the tracker as a provider-disabled intent, which is printed before stop.
		mock.removeProvider();
		deliver(app);
		tracker.stop();
	}

	/** The host's part: Robolectric starts no service, so each intent started is handed to it. */
	private static void deliver(Application app) {
		// Runs pending broadcasts so the library's receivers have started their intents before the
		// queue is read.
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1);
		}
	}
}
