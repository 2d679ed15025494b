// Stand-in for Google Play services' Result, which needs the Play services host app.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
