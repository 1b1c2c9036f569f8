/*
 * Reports how a logout ended: onSuccess, or onFailure with the server's or client's error message.
 */
package com.torsazo.assistant.account.data;

public interface LogoutCallback {
    void onSuccess();

    void onFailure(String errorMessage);
}
