// Stand-in for Google Play services' GoogleSignInOptions (play-services-auth): what a sign-in asks
// for (scopes, e-mail).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {

    /**
     * DEFAULT_SIGN_IN here holds no scopes and asks for no e-mail, whereas in Play services it
     * requests the user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(new LinkedHashSet<Scope>(), false);

    private final Set<Scope> mScopes;
    private final boolean mRequestEmail;

    private GoogleSignInOptions(Set<Scope> scopes, boolean requestEmail) {
        mScopes = scopes;
        mRequestEmail = requestEmail;
    }

    public static final class Builder {
        private final Set<Scope> mScopes;
        private boolean mRequestEmail;

        public Builder(GoogleSignInOptions options) {
            mScopes = new LinkedHashSet<>(options.mScopes);
            mRequestEmail = options.mRequestEmail;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            for (Scope s : scopes) {
                mScopes.add(s);
            }
            return this;
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(mScopes), mRequestEmail);
        }
    }
}
