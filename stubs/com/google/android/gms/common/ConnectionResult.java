/* Stand-in for Google Play services (a host service, not to be had here): a plain placeholder that lets the project's code compile and run. */
package com.google.android.gms.common;

/** Result of a connection attempt. */
public final class ConnectionResult {
}
