// Stand-in for Google Play services' Wearable entry point, which needs the Play services host app.
// Its data layer is kept in-process, so the phone service and the watch screens of the same
// process share the items.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    private Wearable() {
    }
}
