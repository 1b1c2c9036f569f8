// Stand-in for Google Play services sign-in: sign-in is not rebuilt here; called members only.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private String id;
    private String idToken;
    private String displayName;

    /**
     * No field is ever set, so every getter gives null.
     */
    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }
}
