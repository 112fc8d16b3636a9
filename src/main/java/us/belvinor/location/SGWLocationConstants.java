package us.belvinor.location;

import android.location.Criteria;
import android.os.Build;

public class SGWLocationConstants {
	
	/**
	 * Non-final and read at every log call, so it can be switched at runtime.
	 */
	public static boolean DEVELOPER_MODE = true;
	
	/**
	 * 1000 * 60 * 15 = 900000 ms, i.e. 15 minutes. Both intervals are copied when SGWLocation is
	 * built, so later changes affect only new instances.
	 */
	public static long DEFAULT_TIME_INTERVAL = 1000 * 60 * 15; //milliseconds
	public static int DEFAULT_DISTANCE_INTERVAL = 75; // meters

	public static int DEFAULT_ACCURACY = Criteria.ACCURACY_FINE;
	public static int DEFAULT_POWER = Criteria.POWER_LOW;

	public static String EXTRA_KEY_LOCATION = "location";

	public static String ACTION_ACTIVE_UPDATE = "us.belvinor.location.ACTIVE_UPDATE";	
	public static String ACTION_PASSIVE_UPDATE = "us.belvinor.location.PASSIVE_UPDATE";		
	/**
	 * Action of the service intent for a disabled provider; the name travels in the PROVIDER_NAME
	 * extra.
	 */
	public static String ACTION_PROVIDER_DISABLED = "us.belvinor.location.location_provider_disabled";
	public static String ACTION_PROVIDER_ENABLED = "us.belvinor.location.location_provider_enabled";
	
	/** Is this a Ice Cream Sandwich version (4.0+) of Android?
	 */
	public static boolean ICE_CREAM_SANDWICH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	/** Is this a Gingerbread version (2.3+) of Android?
	 */
	public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	/** Is this a Honeycomb version (3.0+) of Android?
	 */
	public static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
}
