/*
 * Handles broadcasts from the passive provider request. Each fix is forwarded to the service class
 * under ACTION_ACTIVE_UPDATE, the same action the active receiver uses, so the service receives
 * both kinds alike. A provider-disabled notice is forwarded as ACTION_PROVIDER_DISABLED with the
 * provider name. Unlike the active receiver, no listener is called, and enabled notices are
 * ignored.
 */
package us.belvinor.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import us.belvinor.utility.Logging;

class PassiveLocationChangedReceiver extends BroadcastReceiver {

	private static final String TAG = "PassiveLocationChangedReceiver";
	private Class<?> serviceClass;

	PassiveLocationChangedReceiver(Class<?> serviceClass) {
		this.serviceClass = serviceClass;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
			Location location = (Location)intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			if (SGWLocationConstants.DEVELOPER_MODE) Logging.d("SGWLocation", TAG, ":onReceive(), lat = " + Double.toString(location.getLatitude()) + ", lon = " + Double.toString(location.getLongitude()) );

			Intent updateServiceIntent = new Intent(context, serviceClass);
			updateServiceIntent.setAction(SGWLocationConstants.ACTION_ACTIVE_UPDATE);
			updateServiceIntent.putExtra(SGWLocationConstants.EXTRA_KEY_LOCATION, location);
			context.startService(updateServiceIntent);
		}

		if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) 
		{
			// Stays empty unless the extra is present, in which case it holds the provider string
			// SGWLocation attached when it built the passive request.
			String p = "";
			if (intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true) == false) 
			{				
				if (intent.hasExtra("us.belvinor.location.PROVIDER_NAME")) 
				{	
					p = intent.getStringExtra("us.belvinor.location.PROVIDER_NAME");
				}
				if (SGWLocationConstants.DEVELOPER_MODE) Logging.d("SGWLocation", TAG, p == null ? "provider disabled" : p + " disabled");

				Intent updateServiceIntent = new Intent(context, serviceClass);
				updateServiceIntent.putExtra("us.belvinor.location.PROVIDER_NAME", p); 
				updateServiceIntent.setAction(SGWLocationConstants.ACTION_PROVIDER_DISABLED);
				context.startService(updateServiceIntent);

			}
		}
	}
}
