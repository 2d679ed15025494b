// Stand-in for Google Play services' wearable DataApi, which needs the Play services host app. The
// items live in this process (path -> DataMap), and every put tells the listeners one TYPE_CHANGED
// event on the main looper.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {
    private static final Map<String, DataMap> items = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<DataListener> listeners = new CopyOnWriteArrayList<>();

    DataApi() {
    }

    /** Gives the item whose path equals uri.getPath(), or an empty buffer. */
    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri) {
        // Only the path is matched; the real call also filters by the URI's node host.
        String path = uri.getPath();
        DataMap dataMap = items.get(path);
        List<DataItem> found = new ArrayList<>();
        if (dataMap != null) {
            found.add(new DataItem(path, dataMap));
        }
        return new PendingResult<>(new DataItemBuffer(found));
    }

    /**
     * Returns nothing, where Play services returns a PendingResult for the stored item.
     */
    public void putDataItem(GoogleApiClient client, PutDataRequest request) {
        items.put(request.path, request.dataMap);
        final DataItem item = new DataItem(request.path, request.dataMap);
        // Listeners hear every put, even of an unchanged map; Play services reports only changes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : listeners) {
                    listener.onDataChanged(new DataEventBuffer(
                            Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                }
            }
        });
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        listeners.remove(listener);
    }

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }
}
