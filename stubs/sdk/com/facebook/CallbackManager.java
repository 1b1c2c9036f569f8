// Stand-in for the Facebook Android SDK: sign-in is not rebuilt here; called members only.
package com.facebook;

import android.content.Intent;

/**
 * No Facebook screen is ever started, so no result is ever Facebook's.
 */
public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
