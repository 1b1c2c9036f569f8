// Stand-in for the QQ (Tencent) Android SDK: sign-in is not rebuilt here; called members only.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;

    /**
     * Takes no error detail, unlike the SDK's three-argument constructor.
     */
    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
