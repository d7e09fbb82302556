// Stand-in for Google Play services' GoogleSignInAccount (play-services-auth): the account that the
// local sign-in stand-in answers with.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;

    public GoogleSignInAccount(String id, String email) {
        mId = id;
        mEmail = email;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }
}
