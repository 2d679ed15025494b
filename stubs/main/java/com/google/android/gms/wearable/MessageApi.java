// Stand-in for Google Play services' wearable MessageApi, which needs the Play services host app.
// Nothing in the app listens for messages, so sending succeeds and delivers nowhere.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

public class MessageApi {
    MessageApi() {
    }

    /**
     * Returns void, not the real call's PendingResult.
     */
    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
    }
}
