/* Stand-in for Google Play services (needs the Play services app): the status codes the code switches on. */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
