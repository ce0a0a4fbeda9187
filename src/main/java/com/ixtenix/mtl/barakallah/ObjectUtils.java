package com.ixtenix.mtl.barakallah;

/**
 * Small helpers on plain objects.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: true when both are null or when {@code a.equals(b)}.
     */
    public static boolean equals(Object a, Object b) {
        // a == b covers both null and the same object. When a is null and b is not, the result is
        // false.
        return (a == b) || ((a != null) && a.equals(b));
    }
}
