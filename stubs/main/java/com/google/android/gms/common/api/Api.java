// Stand-in for Google Play services' Api, which needs the Play services host app. Only names the
// API a GoogleApiClient is built with (Wearable.API, LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
