// Stand-in for Google Play services sign-in: sign-in is not rebuilt here; called members only.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Every sign-in result is a failure: Google sign-in is not reachable here.
 */
public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * Ignores data, so the result is a failure whatever the intent holds.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(null, new Status("SIGN_IN_UNAVAILABLE"));
    }
}
