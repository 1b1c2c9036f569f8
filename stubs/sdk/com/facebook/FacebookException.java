// Stand-in for the Facebook Android SDK: sign-in is not rebuilt here; called members only.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
