// Stand-in for Google Play services' LocationServices, which needs the Play services host app. The
// fused provider is replaced by android.location.LocationManager (see FusedLocationProviderApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
