// Stand-in for the Weibo Android SDK: sign-in is not rebuilt here; called members only.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
