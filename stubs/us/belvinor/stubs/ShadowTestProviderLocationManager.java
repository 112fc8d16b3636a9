/*
 * Each overridden test-provider method calls LocationManager's real method through a @Direct
 * reflector, then mirrors the change into ShadowLocationManager's provider table; addTestProvider
 * first throws SecurityException unless AppOpsManager allows the mock-location op for this app.
 */
package us.belvinor.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AppOpsManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's test-provider service, which Robolectric lacks: it leaves
 * LocationManager's test-provider calls as no-ops. Each call here first runs the platform's own
 * method (its argument checks), then acts on Robolectric's providers, so that a fix published
 * through a test provider reaches the PendingIntents that listen to it. Name it in
 * {@code @Config(shadows = ShadowTestProviderLocationManager.class)}.
 */
@Implements(LocationManager.class)
public class ShadowTestProviderLocationManager extends ShadowLocationManager {
	@RealObject
	private LocationManager realManager;

	@Implementation
	protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
			boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
			boolean supportsBearing, int powerRequirement, int accuracy) {
		// As the device does from Android 6.0: only the chosen mock-location app may add one
		Context app = RuntimeEnvironment.getApplication();
		if (app.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION,
				Process.myUid(), app.getPackageName()) != AppOpsManager.MODE_ALLOWED)
			throw new SecurityException(app.getPackageName() + " is not the mock-location app");
		platform().addTestProvider(provider, requiresNetwork, requiresSatellite, requiresCell, hasMonetaryCost,
				supportsAltitude, supportsSpeed, supportsBearing, powerRequirement, accuracy);
		setProviderProperties(provider, new ProviderProperties(requiresNetwork, requiresSatellite, requiresCell,
				hasMonetaryCost, supportsAltitude, supportsSpeed, supportsBearing, powerRequirement, accuracy));
	}

	/** Also reached through clearTestProviderEnabled; listeners hear KEY_PROVIDER_ENABLED. */
	@Implementation
	protected void setTestProviderEnabled(String provider, boolean enabled) {
		platform().setTestProviderEnabled(provider, enabled);
		setProviderEnabled(provider, enabled);
	}

	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		platform().setTestProviderLocation(provider, location);
		simulateLocation(provider, location);
	}

	@Implementation
	protected void removeTestProvider(String provider) {
		platform().removeTestProvider(provider);
		removeProvider(provider);
	}

	private LocationManagerReflector platform() {
		return reflector(LocationManagerReflector.class, realManager);
	}

	@ForType(LocationManager.class)
	interface LocationManagerReflector {
		@Direct
		void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
				boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed,
				boolean supportsBearing, int powerRequirement, int accuracy);

		@Direct
		void setTestProviderEnabled(String provider, boolean enabled);

		@Direct
		void setTestProviderLocation(String provider, Location location);

		@Direct
		void removeTestProvider(String provider);
	}
}
