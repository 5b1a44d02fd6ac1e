/*
 * Static argument checks; the private constructor stops the class from being instantiated.
 */
package com.braberix.util;

/**
 * Argument checks.
 */
public final class Assert {
    private Assert() {
    }

    public static void notNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
    }
}
