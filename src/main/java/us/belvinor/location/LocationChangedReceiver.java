/*
 * Handles broadcasts for the active location request. A new fix is forwarded to the service class
 * as ACTION_ACTIVE_UPDATE. A provider-disabled notice is forwarded as ACTION_PROVIDER_DISABLED and
 * also reported to the event listener, which in SGWLocation drops the active request and may
 * switch to the network provider. An enabled notice is only logged. The location and status checks
 * are independent, so one intent carrying both extras runs both paths.
 */
package us.belvinor.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import us.belvinor.utility.Logging;

class LocationChangedReceiver extends BroadcastReceiver {
	
	protected static String TAG = "LocationChangedReceiver";

	private Class<?> serviceClass;  
	private IEZEventListener eventListener;
	
	LocationChangedReceiver(Class<?> serviceClass, IEZEventListener eventListener) {
		this.serviceClass = serviceClass;
		this.eventListener = eventListener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (SGWLocationConstants.DEVELOPER_MODE) Logging.d("SGWLocation", TAG, ":onReceive(), action = " + intent.getAction());
		
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED))
        {
			Location location = (Location)intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d("SGWLocation", TAG, ":onReceive(), lat = " + Double.toString(location.getLatitude()) + ", lon = " + Double.toString(location.getLongitude()) );

			Intent updateServiceIntent = new Intent(context, serviceClass);
	        updateServiceIntent.setAction(SGWLocationConstants.ACTION_ACTIVE_UPDATE);
	        updateServiceIntent.putExtra(SGWLocationConstants.EXTRA_KEY_LOCATION, location);
	        context.startService(updateServiceIntent);
        }

        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) 
        {
	        // The default of true never applies here, because hasExtra above guarantees a stored
	        // value.
	        if (intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true) == false) 
	        {
				// The name comes from the extra SGWLocation put on the request intent; when it is
				// absent, an empty name is passed to both the service and the listener.
				String p = "";
				if (intent.hasExtra("us.belvinor.location.PROVIDER_NAME")) 
				{
					p = intent.getStringExtra("us.belvinor.location.PROVIDER_NAME");
				}                
	
				if (SGWLocationConstants.DEVELOPER_MODE) Logging.d("SGWLocation", TAG, p == null ? "provider disabled" : p + " disabled");
	                   
				Intent updateServiceIntent = new Intent(context, serviceClass);
				updateServiceIntent.putExtra("us.belvinor.location.PROVIDER_NAME", p);
		        updateServiceIntent.setAction(SGWLocationConstants.ACTION_PROVIDER_DISABLED);
		        context.startService(updateServiceIntent);
	
				eventListener.onProviderDisabled(p);
	        } else
	        {
				String p = intent.getStringExtra("us.belvinor.location.PROVIDER_NAME");
				if (SGWLocationConstants.DEVELOPER_MODE) Logging.d("SGWLocation", TAG, p == null ? "provider Enab;e" : p + " enabled");
	        }
        }
    }
}
