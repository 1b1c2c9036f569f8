// Stand-in for Google Play services sign-in: sign-in is not rebuilt here; called members only.
package com.google.android.gms.common.api;

public class Status {
    private final String message;

    /**
     * Takes a message, where the library's Status takes a status code.
     */
    public Status(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "Status{" + message + "}";
    }
}
