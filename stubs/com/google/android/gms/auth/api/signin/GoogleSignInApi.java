// Stand-in for Google Play services' GoogleSignInApi (play-services-auth). The sign-in screen is the
// local internal.SignInHubActivity; its result Intent carries the chosen account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalPendingResult;

import java.util.function.Supplier;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    /** The implementation behind Auth.GoogleSignInApi. */
    final class Local implements GoogleSignInApi {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), SignInHubActivity.class);
        }

        /** The account lives in the caller's own storage; signing out only needs to be answered. */
        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new LocalPendingResult<>(new Supplier<Status>() {
                @Override
                public Status get() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra(SignInHubActivity.EXTRA_EMAIL) == null) {
                return new GoogleSignInResult(null, new Status(Status.CANCELED));
            }
            return new GoogleSignInResult(new GoogleSignInAccount(
                    data.getStringExtra(SignInHubActivity.EXTRA_ID),
                    data.getStringExtra(SignInHubActivity.EXTRA_EMAIL)), Status.RESULT_SUCCESS);
        }
    }
}
