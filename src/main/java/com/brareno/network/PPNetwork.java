package com.brareno.network;

import com.brareno.base.callback.PPCallback;
import com.brareno.network.model.PPApiServer;
import com.brareno.network.request.PPRequest;
import com.brareno.network.task.PPNetworkTask;

/**
 * Runs platform API requests against the chosen server, in the background, with the callback on
 * the main thread. Call it from the main thread.
 */
public class PPNetwork {
    private static PPApiServer apiServer = PPApiServer.REAL;

    private PPNetwork() {}

    public static PPApiServer getApiServer() {
        return apiServer;
    }

    public static void setApiServer(PPApiServer server) {
        apiServer = server;
    }

    public static <T> PPNetworkTask<T> requestCallback(PPRequest<?> request, PPCallback<T> callback) {
        PPNetworkTask<T> task = new PPNetworkTask<>(request, callback);
        task.start();
        return task;
    }
}
