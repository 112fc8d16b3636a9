/*
 * Registers a named test location provider with the Android LocationManager and pushes synthetic
 * fixes through it. A MockLocationBuilder collects the provider's capability flags and accuracy,
 * and build() checks the name before the private constructor copies them and looks up the
 * LocationManager. Callers run setUpMockProvider() to register and enable the provider before
 * pushing fixes, and removeProvider() to tear it down; providerEnabled records whether setup
 * finished. The two-argument setMockLocation derives bearing and speed from the previous fix, held
 * in static fields shared by every instance, while the five-argument form takes them from the
 * caller.
 */
package us.belvinor.location.mock;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import us.belvinor.location.SGWLocationConstants;
import us.belvinor.utility.Logging;

public class MockLocation {

	/**
	 * Static member variables.
	 */
	private static final String									TAG	= "EZMockLocation";
	/**
	 * Static, so the previous fix is shared across all MockLocation instances and provider names,
	 * not kept per provider.
	 */
	private static Location										lastLocation;
	/**
	 * Wall-clock milliseconds of lastLocation, used as the start of the interval in the speed
	 * calculation.
	 */
	private static long											lastTime;

	/**
	 * Member variables.
	 */
	private final Context										context;
	/**
	 * Used both as the test provider's name and as the provider string of every Location built
	 * here.
	 */
	private final String										providerName;
	private LocationManager										locationManager;
	private boolean												requiresNetwork;
	private boolean												requiresSatellite;
	private boolean												requiresCell;
	private boolean												hasMonetaryCost;
	private boolean												supportsAltitude;
	private boolean												supportsSpeed;
	private boolean												supportsBearing;
	private int													powerRequirement;
	/**
	 * Passed to addTestProvider and also set, widened to float, as the accuracy of each pushed
	 * Location.
	 */
	private int													accuracy;

	/**
	 * Member flags.
	 */
	private boolean												providerEnabled;

	/**
	 * Builder Class for setting all of the fields of the MockLocation.
	 */
	public static class MockLocationBuilder {

		/**
		 * Instance Variable.
		 */
		private final Context									context;
		private final String									providerName;

		/**
		 * Optional Instance Variables.
		 */
		boolean													requiresNetwork		= false;
		boolean													requiresSatellite	= false;
		boolean													requiresCell		= false;
		boolean													hasMonetaryCost		= false;
		boolean													supportsAltitude	= true;
		boolean													supportsSpeed		= true;
		boolean													supportsBearing		= true;
		int														powerRequirement	= Criteria.NO_REQUIREMENT;
		/**
		 * The same default value ends up both in the provider registration and on every fix via
		 * setAccuracy.
		 */
		int														accuracy			= 3;

		/**
		 * Nothing is checked here; an empty or null name is only rejected in build().
		 */
		public MockLocationBuilder(Context context, String providerName) {
			this.context = context;
			this.providerName = providerName;
			if (SGWLocationConstants.DEVELOPER_MODE)
				Logging.d("SGWLocation", TAG, "us.belvinor.location.mock provider = " + providerName);
		}

		public MockLocationBuilder requiresNetwork(boolean value) {
			requiresNetwork = value;
			return this;
		}

		public MockLocationBuilder requiresSatellite(boolean value) {
			requiresSatellite = value;
			return this;
		}

		public MockLocationBuilder requiresCell(boolean value) {
			requiresCell = value;
			return this;
		}

		public MockLocationBuilder hasMonetaryCost(boolean value) {
			hasMonetaryCost = value;
			return this;
		}

		public MockLocationBuilder supportsAltitude(boolean value) {
			supportsAltitude = value;
			return this;
		}

		public MockLocationBuilder supportsSpeed(boolean value) {
			supportsSpeed = value;
			return this;
		}

		public MockLocationBuilder supportsBearing(boolean value) {
			supportsBearing = value;
			return this;
		}

		public MockLocationBuilder powerRequirement(int value) {
			powerRequirement = value;
			return this;
		}

		public MockLocationBuilder accuracy(int value) {
			accuracy = value;
			return this;
		}

		/**
		 * Fails fast with IllegalArgumentException, so a MockLocation never exists with a null or
		 * empty provider name.
		 */
		public MockLocation build() {
			// Make sure that the providerName is valid.
			if (providerName == null || providerName.length() == 0) {
				if (SGWLocationConstants.DEVELOPER_MODE)
					Logging.d("SGWLocation", TAG, "providerName must not be null or empty");
				throw new IllegalArgumentException("EZMockLocation: providerName must not be null or empty");
			}

			return new MockLocation(this);
		}

	}

	/**
	 * Pivate constructor to ensure that MockLocation objects can only be built via the MockLocationBuilder
	 * 
	 * @param builder
	 */
	private MockLocation(MockLocationBuilder builder) {
		context = builder.context;
		providerName = builder.providerName;
		requiresNetwork = builder.requiresNetwork;
		requiresSatellite = builder.requiresSatellite;
		requiresCell = builder.requiresCell;
		hasMonetaryCost = builder.hasMonetaryCost;
		supportsAltitude = builder.supportsAltitude;
		supportsSpeed = builder.supportsSpeed;
		supportsBearing = builder.supportsBearing;
		powerRequirement = builder.powerRequirement;
		accuracy = builder.accuracy;

		// Looked up once and reused by every later call on this instance.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Sets up the specified provider as a "Test Provider" aka a mock location provider.
	 */
	public void setUpMockProvider() {
		// Check to see if "Allow mock locations" is enabled in Settings
		int settingOn = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0);
		// A missing setting reads as 0 and is treated as disabled. From Android 6.0 the setting is
		// unused and reads 0; there the platform refuses an app that is not the chosen mock-location app.
		if (settingOn == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Throwing here happens before any provider is removed or added, so a failed setup
			// leaves the LocationManager untouched.
			if (SGWLocationConstants.DEVELOPER_MODE)
				Logging.d("SGWLocation", TAG, "us.belvinor.location.mock locations are currently disabled in device Settings. Requires ACCESS_MOCK_LOCATION secure setting");
			throw new SecurityException(
					"us.belvinor.location.mock locations are currently disabled in device Settings. Requires ACCESS_MOCK_LOCATION secure setting");
		}

		// Disallow removal of real provider names
		if (!providerName.equals(LocationManager.NETWORK_PROVIDER) && !providerName.equals(LocationManager.GPS_PROVIDER)) {
			// Only an already registered provider under this name is removed, so the add that
			// follows registers it anew with the current flags; a removal failure is logged and
			// setup carries on.
			if (locationManager.getProvider(providerName) != null) {
				try {
					if (SGWLocationConstants.DEVELOPER_MODE)
						Logging.d("SGWLocation", TAG, "Removing test provider " + providerName);
					locationManager.removeTestProvider(providerName);
				} catch (IllegalArgumentException e) {
					if (SGWLocationConstants.DEVELOPER_MODE)
						Logging.d("SGWLocation", TAG, e.getMessage());
				}
			}
		}

		if (SGWLocationConstants.DEVELOPER_MODE)
			Logging.d("SGWLocation", TAG, "Adding test provider " + providerName);

		// The builder's flags are passed in the order the LocationManager signature expects.
		locationManager.addTestProvider(providerName,
				requiresNetwork,
				requiresSatellite,
				requiresCell,
				hasMonetaryCost,
				supportsAltitude,
				supportsSpeed,
				supportsBearing,
				powerRequirement,
				accuracy);

		locationManager.setTestProviderEnabled(providerName, true);
		// Marks the provider AVAILABLE, stamped with the current wall-clock time.
		locationManager.setTestProviderStatus(providerName, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
		// Set only after every call above returned, so removeProvider() acts only on a completed
		// setup.
		providerEnabled = true;
	}

	/**
	 * Derives bearing and speed from the previous fix instead of taking them as arguments.
	 */
	public void setMockLocation(double lat, double lng) {
		if (SGWLocationConstants.DEVELOPER_MODE)
			Logging.d("SGWLocation", TAG, "set mock location (defaults): " + Double.toString(lat) + ", " + Double.toString(lng));
		Location mockLocation = new Location(providerName);
		mockLocation.setLatitude(lat);
		mockLocation.setLongitude(lng);
		mockLocation.setAccuracy(accuracy);
		mockLocation.setTime(System.currentTimeMillis());
		// Both the wall time and the elapsed-realtime stamp are set on each fix.
		mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

		// Altitude is always 0 in this form.
		mockLocation.setAltitude(0d);

		// On the very first fix the point serves as its own predecessor: bearing becomes atan2(0,
		// 0) = 0 degrees and the time gap is 0, so getSpeed returns 0.
		if (lastLocation == null) {
			lastLocation = mockLocation;
			lastTime = mockLocation.getTime();
		}
		// Bearing runs from the previous fix to this one.
		mockLocation.setBearing(getBearing(lastLocation, mockLocation));

		// Speed uses the seconds between calls, fractions included.
		mockLocation.setSpeed(getSpeed(lat, lng, lastLocation.getLatitude(), lastLocation.getLongitude(), mockLocation.getTime() - lastTime));

		locationManager.setTestProviderLocation(providerName, mockLocation);

		// Updated after the push so the next call measures from this point.
		lastLocation = mockLocation;
		lastTime = mockLocation.getTime();
	}

	/**
	 * Caller supplies altitude, speed and bearing; the fix still becomes lastLocation, so a later
	 * two-argument call measures its speed and bearing from here.
	 */
	public void setMockLocation(double lat, double lng, double alt, float speed, float bearing) {
		Location mockLocation = new Location(providerName);
		mockLocation.setLatitude(lat);
		mockLocation.setLongitude(lng);
		mockLocation.setAccuracy(accuracy);
		mockLocation.setTime(System.currentTimeMillis());
		mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

		if (lastLocation == null) {
			lastLocation = mockLocation;
			lastTime = mockLocation.getTime();
		}

		mockLocation.setAltitude(alt);
		mockLocation.setSpeed(speed);
		mockLocation.setBearing(bearing);

		locationManager.setTestProviderLocation(providerName, mockLocation);

		lastLocation = mockLocation;
		lastTime = mockLocation.getTime();
	}

	public boolean providerEnabled() {
		return providerEnabled;
	}

	/**
	 * Clears the test provider's state and removes it, if it is enabled.
	 */
	public void removeProvider() {
		// Guarded by the flag, so a second call only logs instead of clearing and removing again.
		if (providerEnabled) {
			if (SGWLocationConstants.DEVELOPER_MODE)
				Logging.d("SGWLocation", TAG, "Removing mock provider with name = " + providerName);
			locationManager.clearTestProviderEnabled(providerName);
			locationManager.clearTestProviderLocation(providerName);
			locationManager.clearTestProviderStatus(providerName);
			locationManager.removeTestProvider(providerName);
			// Cleared after the removal calls; setUpMockProvider() must run again before new fixes
			// can be pushed.
			providerEnabled = false;
		} else {
			if (SGWLocationConstants.DEVELOPER_MODE)
				Logging.d("SGWLocation", TAG, "There is no enabled mock provider with name = " + providerName);
		}
	}

	// Returns the direction to the next location
	public float getBearing(Location curLocation, Location nextLocation) {
		// Longitudes stay in degrees until their difference is converted, so dLon is the only
		// longitude used in radians.
		double lat1 = Math.toRadians(curLocation.getLatitude());
		double lng1 = curLocation.getLongitude();
		double lng2 = nextLocation.getLongitude();
		double lat2 = Math.toRadians(nextLocation.getLatitude());
		double dLon = Math.toRadians(lng2 - lng1);

		// Initial great-circle bearing: from (0, 0) to (0, 1), y = sin(1 degree) > 0 and x = 0, so
		// atan2 gives 90 degrees, due east.
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

		// atan2 yields -180 to 180; adding 360 and taking modulo 360 maps it into 0 to 360, so a
		// bearing toward (0, -1) of -90 becomes 270.
		return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}

	// Returns the direction to the next location
	public float getBearing(double curLat, double curLng, double nextLat, double nextLng) {
		double lat1 = Math.toRadians(curLat);
		double lng1 = curLng;
		double lng2 = nextLng;
		double lat2 = Math.toRadians(nextLat);
		double dLon = Math.toRadians(lng2 - lng1);

		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

		return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
	}

	// Calculate average speed between two points
	// returns speed as m per second
	public float getSpeed(Location curLocation, Location nextLocation, long timeDif) {
		float[] res = new float[1];

		try {
			// distanceBetween writes the distance in metres into res[0].
			Location.distanceBetween(curLocation.getLatitude(), curLocation.getLongitude(), nextLocation.getLatitude(), nextLocation.getLongitude(), res);
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException from the distance call gives a speed of 0.
			return 0;
		}
		double distance = res[0];
		// Fractions of a second count: 100 m over 2500 ms gives 40 m/s. A negative timeDif yields
		// a negative speed.
		double time = timeDif / 1000d;
		// No time apart: no usable speed
		if (time == 0) {
			return 0;
		}

		// Narrowed to float to match Location.setSpeed.
		return (float) (distance / time);
	}

	// Calculate average speed between two points
	// returns speed as m per second
	public float getSpeed(double curLat, double curLng, double nextLat, double nextLng, long timeDif) {
		float[] res = new float[1];
		try {
			Location.distanceBetween(curLat, curLng, nextLat, nextLng, res);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		double distance = res[0];
		// For example 50 m over a timeDif of 500 ms gives 0.5 s and 100 m/s.
		double time = timeDif / 1000d;
		// No time apart: no usable speed
		if (time == 0) {
			return 0;
		}

		// A negative timeDif gives a negative speed here as well.
		return (float) (distance / time);
	}

}
