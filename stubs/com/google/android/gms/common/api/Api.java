/* Stand-in for Google Play services (needs the Play services app): names an API a client connects to. */
package com.google.android.gms.common.api;

public final class Api {
}
