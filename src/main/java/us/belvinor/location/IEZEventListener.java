/*
 * Callback through which a receiver reports a disabled location provider by name.
 */
package us.belvinor.location;

interface IEZEventListener {
	public void onProviderDisabled(String provider);
}
