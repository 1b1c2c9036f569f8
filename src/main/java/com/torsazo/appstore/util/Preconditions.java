package com.torsazo.appstore.util;

public final class Preconditions {
    /**
     * Throws IllegalArgumentException with the message when the expression is false; otherwise it
     * returns.
     */
    public static void checkArgument(boolean expression, String message) throws IllegalArgumentException {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
