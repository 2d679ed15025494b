// Stand-in for Google Play services' DataItem, which needs the Play services host app. Its URI is
// "wear:" + path, with no node host.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(String path, DataMap dataMap) {
        this.uri = Uri.parse("wear:" + path);
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
