/* Stand-in for Google Play services GooglePlayServicesUtil (com.google.android.gms.common): the stand-ins in this tree take the place of Google Play services, so it is always reported available. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** The stand-in services are always present: ConnectionResult.SUCCESS. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
