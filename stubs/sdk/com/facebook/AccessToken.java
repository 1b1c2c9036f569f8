// Stand-in for the Facebook Android SDK: sign-in is not rebuilt here; called members only.
package com.facebook;

public class AccessToken {
    private String userId;
    private String token;

    /**
     * Neither field is ever set, so both getters give null.
     */
    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
