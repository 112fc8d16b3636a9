/*
 * Picks the best last-known fix across all location providers and, when that fix is too old or too
 * coarse, asks for one low-accuracy update delivered by broadcast. getBestCachedLocation registers
 * singleUpdateReceiver before requesting. The receiver then unregisters itself, removes the
 * request and hands the new fix to the service class. The cached result is returned at once either
 * way, so a fresh fix reaches only the service, not the caller.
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

public class LastLocation {
	protected static String TAG = "LastLocationFinder";
	protected static String SINGLE_LOCATION_UPDATE_ACTION = "us.belvinor.location.SINGLE_LOCATION_UPDATE_ACTION";
	

	protected Context context;
	protected PendingIntent singleUpatePI;
	protected LocationManager locationManager;	
	protected Criteria criteria;
	private Class<?> serviceClass;  

	protected LastLocation(Context context, Class<?> serviceClass) {
		this.context = context;
		this.serviceClass = serviceClass;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);		
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_LOW);
		Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
		singleUpatePI = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected Location getBestCachedLocation(int maxDistance, long maxTime) {
		/*
		 * return the most accurate and timely previously determined location if
		 * possible
		 */
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;
		// Fixes newer than this cut-off count as fresh; for example, a maxTime of 900000 ms puts
		// it 15 minutes back.
		long minTime = System.currentTimeMillis() - maxTime; 
		List<String> matchingProviders = locationManager.getAllProviders();

		for (String provider : matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();

				// Among fresh fixes the smallest accuracy radius wins. A stale fix is kept only
				// while no fresh one has been seen, and then the newest stale one wins. Example:
				// fresh 50 m and 30 m fixes plus a stale one give the 30 m fix. Only stale fixes
				// give the latest of them, with bestAccuracy left at Float.MAX_VALUE.
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < minTime && bestAccuracy == Float.MAX_VALUE
						&& time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		// If the best result is beyond the allowed time limit, or the accuracy
		// of the
		// best result is wider than the acceptable maximum distance, request a
		// single update.
		if (bestTime < minTime || bestAccuracy > maxDistance) {
			// Register a PendingIntent for a single update, 
			IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
			// A stale-only pick leaves bestAccuracy at Float.MAX_VALUE, which exceeds any int
			// maxDistance, so it always lands here. The receiver is registered before the request
			// so it is in place when the broadcast comes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(singleUpdateReceiver, locIntentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(singleUpdateReceiver, locIntentFilter);
			}
			try {
				// An IllegalArgumentException from the request unregisters the receiver and is
				// logged, and the cached result is still returned.
				locationManager.requestSingleUpdate(criteria, singleUpatePI);	
			} catch (IllegalArgumentException iae) {
				context.unregisterReceiver(singleUpdateReceiver);
				if (SGWLocationConstants.DEVELOPER_MODE) Logging.d("SGWLocation", TAG, iae.getMessage());
			}
		}

		// Null when no provider has any last-known fix.
		return bestResult;
	}

	protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregistering first makes this a one-shot receiver; removeUpdates then drops the
			// request tied to singleUpatePI.
			context.unregisterReceiver(singleUpdateReceiver);                
			Location location = (Location)intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			locationManager.removeUpdates(singleUpatePI);
			Intent updateServiceIntent = new Intent(context, serviceClass);
			updateServiceIntent.setAction(SGWLocationConstants.ACTION_ACTIVE_UPDATE);
			updateServiceIntent.putExtra(SGWLocationConstants.EXTRA_KEY_LOCATION, location);
			context.startService(updateServiceIntent);
		}

	};
}
