// Stand-in for Google Play services' DataEventBuffer, which needs the Play services host app.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Result, Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    /** Holds no native data in-process, so there is nothing to release. */
    public void close() {
    }
}
