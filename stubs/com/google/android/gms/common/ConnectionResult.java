/* Stand-in for Google Play services (needs the Play services app): a failed connection's result. */
package com.google.android.gms.common;

public final class ConnectionResult {
}
