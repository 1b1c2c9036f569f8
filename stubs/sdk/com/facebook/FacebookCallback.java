// Stand-in for the Facebook Android SDK: sign-in is not rebuilt here; called members only.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
