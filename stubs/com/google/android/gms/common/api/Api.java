// Stand-in for Google Play services' Api (play-services-base): names an API that a GoogleApiClient
// of the local Play services stand-in offers; O is the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
