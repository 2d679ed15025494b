// Stand-in for Google Play services' PendingResult, which needs the Play services host app. The
// in-process stand-ins have their result at once, so await returns it and a callback runs directly.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Ignores time and unit; the real await can time out.
     */
    public R await(long time, TimeUnit unit) {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
