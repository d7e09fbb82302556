// Stand-in for Google Play services' sign-in screen (play-services-auth). Sign-in services are not
// rebuilt here: this screen answers at once with one account of this device, the first Google
// account that AccountManager holds or else the device's local account, and finishes.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_ID = "com.google.android.gms.auth.account_id";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.account_email";

    static final String LOCAL_ACCOUNT_EMAIL = "owner@localhost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String email = LOCAL_ACCOUNT_EMAIL;
        try {
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
            if (accounts.length > 0) {
                email = accounts[0].name;
            }
        } catch (SecurityException e) {
            // No access to the accounts: the local account answers.
        }
        Intent data = new Intent()
                .putExtra(EXTRA_ID, Integer.toHexString((deviceId + "/" + email).hashCode()))
                .putExtra(EXTRA_EMAIL, email);
        setResult(RESULT_OK, data);
        finish();
    }
}
