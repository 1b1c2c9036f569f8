/*
 * Throws the matching unchecked exception with the given message when a check fails; checkNotNull
 * returns its input, so it can be used inline.
 */
package com.torsazo.appstore.util;

public final class Preconditions {
    public static void checkArgument(boolean expression, String message) throws IllegalArgumentException {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkState(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalStateException(errorMessage);
        }
    }

    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }
}
