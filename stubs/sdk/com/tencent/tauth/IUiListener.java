// Stand-in for the QQ (Tencent) Android SDK: sign-in is not rebuilt here; called members only.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
