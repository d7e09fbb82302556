// Stand-in for Google Play services' Scope (play-services-basement): an OAuth scope name.
package com.google.android.gms.common.api;

public final class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).mScopeUri.equals(mScopeUri);
    }

    @Override
    public int hashCode() {
        return mScopeUri.hashCode();
    }
}
