/*
 * Static guards that throw when an argument is null, an empty string, or an array with a null
 * element.
 */
package com.hp.sdn.app.sentinel.utils;

/**
 * Argument checks.
 */
public final class Check {

    private Check() {
    }

    public static void notNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
    }

    public static void notEmpty(String str, String message) {
        // Only null or zero length fails; a blank string such as " " passes.
        if (str == null || str.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void noNullElements(Object[] objs, String message) {
        // An empty array passes; a null array fails with a NullPointerException from the loop, not
        // with the message.
        for (Object obj : objs) {
            if (obj == null) {
                throw new IllegalArgumentException(message);
            }
        }
    }
}
