/*
 * Reads one value from the Wearable Data Layer on a background thread and hands it to a
 * GetDataCallback. execute(path, key) builds a "wear:" URI from the path and waits up to 10
 * seconds for the matching data items. It then reports the key's value from the first item, null
 * when no item matches, or the failing Status. Callbacks run on the AsyncTask worker thread, so
 * callers post any view work to the UI thread themselves.
 */
package com.norrarix.tire;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class GetData extends AsyncTask<String, Void, Void> {

    private GetDataCallback callback;
    private GoogleApiClient apiClient;

    public GetData(GetDataCallback callback, GoogleApiClient apiClient) {
        this.callback = callback;
        this.apiClient = apiClient;
    }

    @Override
    protected Void doInBackground(String... param) {
        // Fewer than two parameters skip the lookup and report a Status built here with code 99
        // instead.
        if (param.length >= 2) {
            String path = param[0], key = param[1];
            Uri uri = Uri.parse("wear:" + path);
            PendingResult<DataItemBuffer> pendingResult = Wearable.DataApi.getDataItems(apiClient, uri);
            // Blocking is possible here because doInBackground runs off the UI thread; a timeout
            // gives a non-success status that goes to onFailed.
            DataItemBuffer result = pendingResult.await(10, TimeUnit.SECONDS);
            if (result.getStatus().isSuccess()) {
                if (result.getCount() > 0) {
                    // Only the first item is read, and any further items matching the URI are
                    // ignored.
                    DataItem dataItem = result.get(0);
                    DataMapItem dMapItem = DataMapItem.fromDataItem(dataItem);
                    Object data = dMapItem.getDataMap().get(key);
                    callback.onSuccess(data);
                } else {
                    callback.onSuccess(null);
                }
            } else {
                callback.onFailed(result.getStatus());
            }
            // The buffer is closed after the callback has returned, on both the success and
            // failure branches.
            result.close();
        } else {
            callback.onFailed(new com.google.android.gms.common.api.Status(99, "Insufficient parameter!"));
        }
        return null;
    }
}
