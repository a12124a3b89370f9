/* Stand-in for Google Play services' Result (com.google.android.gms.common.api): anything a PendingResult hands back.
 * Not the real library. */
package com.google.android.gms.common.api;

public interface Result {
}
