// Stand-in for Google Play services' PutDataRequest, which needs the Play services host app. Holds
// the path and a snapshot of the map taken when the request was made.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
