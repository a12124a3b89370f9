/* Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the outcome of a client
 * connection. Written for this app from its callers; not the real library. */
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
}
