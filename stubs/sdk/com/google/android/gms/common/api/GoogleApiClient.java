// Stand-in for Google Play services sign-in: sign-in is not rebuilt here; called members only.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Ignored here, so the built client holds no API.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
