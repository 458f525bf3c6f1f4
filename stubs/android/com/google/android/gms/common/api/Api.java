/* Stand-in for Google Play services Api (com.google.android.gms.common.api): Google Play services is absent here; an Api only names a service a GoogleApiClient is built for. */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
