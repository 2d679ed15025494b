// Stand-in for the 1.x android-assertion library's BundleAssertions (see Assertions): the Locale
// plug-in SDK checks that a result bundle can be stored by the host.
package com.twofortyfouram.assertion;

import android.os.Bundle;

import java.io.Serializable;

public final class BundleAssertions {

    private BundleAssertions() {
    }

    /** Every value is null, a Bundle of such values, or Serializable (Strings, boxed primitives, ...). */
    public static void assertSerializable(Bundle bundle) {
        Assertions.assertNotNull(bundle, "bundle");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                assertSerializable((Bundle) value);
            } else if (value != null && !(value instanceof Serializable)) {
                throw new AssertionError("value of " + key + " is not serializable: " + value.getClass().getName());
            }
        }
    }
}
