// Stand-in for Google Play services' wearable DataMap, which needs the Play services host app.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;

public class DataMap {
    private final HashMap<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** The copy that a put request sends, so later changes to this map are not seen by readers. */
    DataMap copy() {
        DataMap copy = new DataMap();
        copy.values.putAll(values);
        return copy;
    }
}
