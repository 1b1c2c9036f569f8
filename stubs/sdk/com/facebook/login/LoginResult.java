// Stand-in for the Facebook Android SDK: sign-in is not rebuilt here; called members only.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private AccessToken accessToken;

    /**
     * Always null here, since the field is never set.
     */
    public AccessToken getAccessToken() {
        return accessToken;
    }
}
