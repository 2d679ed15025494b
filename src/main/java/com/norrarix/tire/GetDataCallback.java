/*
 * Receives GetData results: the looked-up value, or the failing Status.
 */
package com.norrarix.tire;

import com.google.android.gms.common.api.Status;

public interface GetDataCallback {
    public void onSuccess(Object data);
    public void onFailed(Status status);
}
