/*
 * Runs location tracking for an app. start() requests updates from the best enabled provider
 * through a broadcast PendingIntent and registers LocationChangedReceiver for them, then adds a
 * passive request with its own receiver. stop() removes both requests and unregisters both
 * receivers. The PendingIntents and receivers are static, so every instance shares one active and
 * one passive registration. The shared ezEventListener handles a disabled provider by dropping the
 * active request and moving from GPS to network when it can, and cached fixes come from a
 * LastLocation that may trigger a one-shot refresh.
 */
package us.belvinor.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.List;

import us.belvinor.utility.Logging;

public class SGWLocation {
	public static final String TAG = "SGWLocation";

	private final LocationManager locationManager;
	private final LastLocation lastLocation;
	private final Context context;

	private long timeUpdateInterval = SGWLocationConstants.DEFAULT_TIME_INTERVAL;
	private int distanceUpdateInterval = SGWLocationConstants.DEFAULT_DISTANCE_INTERVAL;
	private Criteria criteria;
	private Class<?> serviceClass;
	/**
	 * Static and shared by all instances: created on the first start(), reused afterwards, and
	 * nulled by stop() or, for the active one, by ezEventListener.
	 */
	private static PendingIntent activeListenerPendingIntent;
	private static PendingIntent passiveListenerPendingIntent;
	private static LocationChangedReceiver locationChangedReceiver;
	private static PassiveLocationChangedReceiver passiveLocationChangedReceiver;

	/**
	 * Uses the default criteria and intervals; a null serviceClass is rejected because every
	 * forwarded update is sent to that service.
	 */
	public SGWLocation(Context context, Class<?> serviceClass) {
		if (serviceClass == null) {
			throw new IllegalArgumentException(
					"Missing serviceClass; must not be null");
		}
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		criteria = getDefaultCriteria();
		this.serviceClass = serviceClass;
		lastLocation = new LastLocation(context, this.serviceClass);

	}
	
	/**
	 * A supplied Criteria is copied, so later changes to the caller's object do not reach this
	 * instance; null falls back to the default criteria.
	 */
	public SGWLocation(Context context, Class<?> serviceClass, Criteria criteria) {
		if (serviceClass == null) {
			throw new IllegalArgumentException("Missing serviceClass; must not be null");
		}
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (criteria != null) {
			this.criteria = new Criteria(criteria);
		} else {
			this.criteria = getDefaultCriteria();
		}
		this.serviceClass = serviceClass;
		lastLocation = new LastLocation(context, this.serviceClass);
	}

	/**
	 * The intervals, in milliseconds and meters, serve both as update-request intervals and as the
	 * age and accuracy limits of getBestCachedLocation().
	 */
	public SGWLocation(Context context, Class<?> serviceClass,
			long timeInterval, int distanceFromPreviousLocation) {
		if (serviceClass == null) {
			throw new IllegalArgumentException(
					"Missing serviceClass; must not be null");
		}
		this.context = context;
		this.timeUpdateInterval = timeInterval;
		this.distanceUpdateInterval = distanceFromPreviousLocation;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		criteria = getDefaultCriteria();
		this.serviceClass = serviceClass;
		lastLocation = new LastLocation(context, this.serviceClass);
	}

	public SGWLocation(Context context, Class<?> serviceClass,
			long timeInterval, int distanceFromPreviousLocation, Criteria c) {
		if (serviceClass == null) {
			throw new IllegalArgumentException(
					"Missing serviceClass; must not be null");
		}
		this.context = context;
		this.timeUpdateInterval = timeInterval;
		this.distanceUpdateInterval = distanceFromPreviousLocation;
		if (c != null) {
			criteria = new Criteria(c);
		} else {
			criteria = getDefaultCriteria();
		}
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		this.serviceClass = serviceClass;
		lastLocation = new LastLocation(context, this.serviceClass);
	}

	/**
	 * Returns true whenever a provider name came back. That includes a best provider other than
	 * GPS or network, for which no active request or receiver is set up but the passive request
	 * still is.
	 */
	public boolean start() {
		String provider = registerLocationChangedReceiver(context);
		if (provider != null) {
			registerPassiveLocationChangedReceiver(context, provider);
			return true;
		}
		return false;
	}	

	/**
	 * Each half is guarded by its receiver field, so calling stop() twice or without start() only
	 * logs.
	 */
	public void stop() {
		if (locationChangedReceiver != null)
		{
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "stop", "unregisterReceiver(locationChangedReceiver)");

			// May already be cleared when the active provider was disabled
			if (activeListenerPendingIntent != null) {
				// Updates are removed before cancel(), and nulling the field makes the next
				// start() build a new PendingIntent.
				locationManager.removeUpdates(activeListenerPendingIntent);
				activeListenerPendingIntent.cancel();
				activeListenerPendingIntent = null;
			}

			// Nulling the receiver lets registerLocationChangedReceiver create a new one on the
			// next start().
			context.unregisterReceiver(locationChangedReceiver);
			locationChangedReceiver = null;
		} else {
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "stop", "locationChangedReceiver == NULL");
		}

		if (passiveLocationChangedReceiver != null)
		{
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "stop", "unregisterReceiver(passiveLocationChangedReceiver)");

			locationManager.removeUpdates(passiveListenerPendingIntent);
			passiveListenerPendingIntent.cancel();
			passiveListenerPendingIntent = null;

			context.unregisterReceiver(passiveLocationChangedReceiver);
			passiveLocationChangedReceiver = null;
		} else {
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "stop", "passiveLocationChangedReceiver == NULL");
		}
	}

	public List<String> getAllEnabledProviders() {
		return locationManager.getProviders(true);
	}

	public boolean gpsProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean networkProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * With enabledOnly true the result is null when no enabled provider matches; a null Criteria
	 * is replaced by the default one.
	 */
	public String getBestProvider(Criteria c, boolean enabledOnly) {
		String p;
		if (c == null) {
			// Query the location best matched to the default criteria
			p = locationManager.getBestProvider( getDefaultCriteria(), enabledOnly);
		} else {
			// Query for the location best matched to the specified criteria
			p = locationManager.getBestProvider(c, enabledOnly);
		}
		return p;
	}

	public Location getBestCachedLocation(int maxDistance, long maxTime) {
		return lastLocation.getBestCachedLocation(maxDistance, maxTime);
	}
	
	/**
	 * With the default intervals, a cached fix must be newer than 15 minutes and accurate to
	 * within 75 meters, or a single refresh is requested.
	 */
	public Location getBestCachedLocation() {
		return lastLocation.getBestCachedLocation(distanceUpdateInterval, timeUpdateInterval);
	}

	/**
	 * Builds a new Criteria from the default accuracy and power constants and allows providers
	 * that may incur cost.
	 */
	private Criteria getDefaultCriteria() {
		Criteria c = new Criteria();
		c.setAccuracy(SGWLocationConstants.DEFAULT_ACCURACY);
		c.setPowerRequirement(SGWLocationConstants.DEFAULT_POWER);
		c.setCostAllowed(true);
		return c;
	}

	private String registerLocationChangedReceiver(Context context) {
		boolean bHaveProvider = false;
		String p;
		Intent i = new Intent(SGWLocationConstants.ACTION_ACTIVE_UPDATE);
		// Only enabled providers are considered. If none matches the criteria, GPS and then
		// network are tried directly, and null is returned when neither is enabled.
		p = locationManager.getBestProvider(criteria, true);
		if (p == null) {
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "registerLocationChangedReceiver", "No enabled providers");
			if (gpsProviderEnabled()) {
				p = LocationManager.GPS_PROVIDER;
			}
			else if (networkProviderEnabled()) {
				p = LocationManager.NETWORK_PROVIDER;
			} else return null;
		}
		if (p.equals(LocationManager.GPS_PROVIDER)) {
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "registerLocationChangedReceiver", "Requesting updates from GPS provider");
			// The provider name travels on the broadcast intent so LocationChangedReceiver can
			// report which provider was disabled.
			i.putExtra("us.belvinor.location.PROVIDER_NAME",
					LocationManager.GPS_PROVIDER);
			// Built only if none exists; a later call reuses the existing PendingIntent with the
			// provider extra it already carries.
			if (activeListenerPendingIntent == null)
				activeListenerPendingIntent = PendingIntent.getBroadcast(
						context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, timeUpdateInterval,
					distanceUpdateInterval, activeListenerPendingIntent);
			bHaveProvider = true;
		} else if (p.equals(LocationManager.NETWORK_PROVIDER)) {
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "registerLocationChangedReceiver", "Requesting updates from NETWORK provider");
			i.putExtra("us.belvinor.location.PROVIDER_NAME",
					LocationManager.NETWORK_PROVIDER);
			if (activeListenerPendingIntent == null)
				activeListenerPendingIntent = PendingIntent.getBroadcast(
						context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, timeUpdateInterval,
					distanceUpdateInterval, activeListenerPendingIntent);
			bHaveProvider = true;
		}

		if (bHaveProvider) {
			if (locationChangedReceiver == null) locationChangedReceiver = new LocationChangedReceiver(serviceClass, ezEventListener);
			IntentFilter filter = new IntentFilter();
			filter.addAction(SGWLocationConstants.ACTION_ACTIVE_UPDATE);
			registerAppReceiver(context, locationChangedReceiver, filter);
		}
		return p;
	}

	/**
	 * From API 33 the not-exported flag keeps the receiver from accepting other apps' broadcasts;
	 * the RECEIVER_NOT_EXPORTED constant exists only from that release.
	 */
	private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	private void registerPassiveLocationChangedReceiver(Context context, String provider) {
		// Its action differs from the active one, so getBroadcast yields a separate PendingIntent
		// despite the shared request code 0.
		Intent i = new Intent(SGWLocationConstants.ACTION_PASSIVE_UPDATE);
		i.putExtra("us.belvinor.location.PROVIDER_NAME", provider);
		if (passiveListenerPendingIntent == null)
			passiveListenerPendingIntent =
				PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "registerPassiveLocationChangedReceiver", "Requesting updates from PASSIVE_PROVIDER");
		// The passive request uses the same time and distance intervals as the active one.
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, timeUpdateInterval,
				distanceUpdateInterval, passiveListenerPendingIntent);

		if (passiveLocationChangedReceiver == null) passiveLocationChangedReceiver =
			new PassiveLocationChangedReceiver(serviceClass);
		IntentFilter filter = new IntentFilter();
		filter.addAction(SGWLocationConstants.ACTION_PASSIVE_UPDATE);
		registerAppReceiver(context, passiveLocationChangedReceiver, filter);
	}

	/**
	 * Called by LocationChangedReceiver on a provider-disabled broadcast. It removes and cancels
	 * the active request and nulls activeListenerPendingIntent, which is why stop() checks that
	 * field. When GPS was disabled and network is enabled, updates resume from network. Otherwise
	 * the active receiver stays registered with no request behind it.
	 */
	protected IEZEventListener ezEventListener = new IEZEventListener() {
		@Override
		public void onProviderDisabled(String provider) {
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "ezEventListener", provider
					+ " disabled");
			locationManager.removeUpdates(activeListenerPendingIntent);
			activeListenerPendingIntent.cancel();
			activeListenerPendingIntent = null;
			/*
			 * If provider is gps and a network provider is available try to
			 * connect to network
			 */
			if (provider.equals(LocationManager.GPS_PROVIDER)
					&& locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				if (SGWLocationConstants.DEVELOPER_MODE) Logging.d(TAG, "ezEventListener", "Enabling network provider");
				Intent i = new Intent(
						SGWLocationConstants.ACTION_ACTIVE_UPDATE);
				i.putExtra("us.belvinor.location.PROVIDER_NAME",
						LocationManager.NETWORK_PROVIDER);
				// A new PendingIntent is created because the old one was cancelled, and
				// FLAG_UPDATE_CURRENT makes its extra name the network provider.
				activeListenerPendingIntent = PendingIntent.getBroadcast(context, 0, i,
								PendingIntent.FLAG_UPDATE_CURRENT);
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						timeUpdateInterval, distanceUpdateInterval,
						activeListenerPendingIntent);
			}
		}
	};

}
