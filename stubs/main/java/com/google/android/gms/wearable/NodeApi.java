// Stand-in for Google Play services' wearable NodeApi, which needs the Play services host app. The
// data layer is in-process, so the only node is the local one.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    private static final Node localNode = new Node("local");

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        // The real call lists only remote nodes, never the local one, which getLocalNode gives.
        return new PendingResult<>(new GetConnectedNodesResult(Collections.singletonList(localNode)));
    }

    public static class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }
}
