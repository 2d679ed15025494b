// Stand-in for Google Play services' ResultCallback, which needs the Play services host app.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
