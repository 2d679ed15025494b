// Stand-in for the 1.x android-assertion library that the Locale plug-in SDK 4.0.3 and spackle 2.0.3
// were built against (not served; 2.0.0 changed assertNotNull's return type, so the SDK cannot link
// to it). Only the members those libraries call; a failed check throws AssertionError.
package com.twofortyfouram.assertion;

public final class Assertions {

    private Assertions() {
    }

    public static void assertNotNull(Object object, String name) {
        if (object == null) {
            throw new AssertionError(name + " must not be null");
        }
    }

    public static void assertNotEmpty(String string, String name) {
        if (string == null || string.isEmpty()) {
            throw new AssertionError(name + " must not be null or empty");
        }
    }

    public static void assertInRangeInclusive(int value, int low, int high, String name) {
        assertInRangeInclusive((long) value, low, high, name);
    }

    public static void assertInRangeInclusive(long value, long low, long high, String name) {
        if (value < low || value > high) {
            throw new AssertionError(name + " " + value + " must be in [" + low + ", " + high + "]");
        }
    }
}
