// Stand-in for com.google.android.gms.nearby.connection.Connections (Google Play services), which
// can't be had here. The Nearby connections service runs in this process: each connected
// GoogleApiClient is one endpoint that can advertise, discover, ask for, accept and drop
// connections, and send messages. A message sent to an endpoint reaches the listener registered
// for that connection on the endpoint. Listener calls and results are posted to the main thread,
// as the service delivers them.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

public final class Connections {

    public interface ConnectionRequestListener {
        void onConnectionRequest(String remoteEndpointId, String remoteDeviceId, String remoteEndpointName,
                                 byte[] payload);
    }

    public interface EndpointDiscoveryListener {
        void onEndpointFound(String endpointId, String deviceId, String serviceId, String endpointName);

        void onEndpointLost(String endpointId);
    }

    public interface MessageListener {
        void onMessageReceived(String remoteEndpointId, byte[] payload, boolean reliable);

        void onDisconnected(String remoteEndpointId);
    }

    public interface ConnectionResponseCallback {
        void onConnectionResponse(String remoteEndpointId, Status status, byte[] payload);
    }

    public static final class StartAdvertisingResult {
        private final Status status;

        StartAdvertisingResult(Status status) {
            this.status = status;
        }

        /**
         * The status of the advertising request.
         */
        public Status b() {
            return status;
        }
    }

    /**
     * A connection request that the endpoint has not answered yet.
     */
    private static final class PendingRequest {
        final Endpoint from;
        final ConnectionResponseCallback responseCallback;
        final MessageListener messageListener;

        PendingRequest(Endpoint from, ConnectionResponseCallback responseCallback, MessageListener messageListener) {
            this.from = from;
            this.responseCallback = responseCallback;
            this.messageListener = messageListener;
        }
    }

    /**
     * One device on the service: a connected GoogleApiClient.
     */
    private static final class Endpoint {
        final String id;
        final String deviceId;

        String advertisedName;
        AppMetadata appMetadata;
        ConnectionRequestListener requestListener;
        long advertisingUntil;

        String discoveryServiceId;
        EndpointDiscoveryListener discoveryListener;
        long discoveringUntil;

        final LinkedHashMap<String, PendingRequest> pendingRequests = new LinkedHashMap<>();
        /**
         * Remote endpoint id to the listener that gets this endpoint's messages from it.
         */
        final LinkedHashMap<String, MessageListener> connections = new LinkedHashMap<>();

        Endpoint(String id, String deviceId) {
            this.id = id;
            this.deviceId = deviceId;
        }

        boolean isAdvertising(long now) {
            return requestListener != null && now < advertisingUntil;
        }

        boolean isDiscovering(long now) {
            return discoveryListener != null && now < discoveringUntil;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IdentityHashMap<GoogleApiClient, Endpoint> endpointsByClient = new IdentityHashMap<>();
    private final HashMap<String, Endpoint> endpointsById = new HashMap<>();
    private int endpointCounter = 0;

    public Connections() {
    }

    private static long until(long now, long durationMillis) {
        return durationMillis > 0 ? now + durationMillis : Long.MAX_VALUE;
    }

    private Endpoint endpointOf(GoogleApiClient client) {
        Endpoint endpoint = endpointsByClient.get(client);
        if (endpoint == null) {
            endpointCounter++;
            endpoint = new Endpoint("endpoint-" + endpointCounter, "device-" + endpointCounter);
            endpointsByClient.put(client, endpoint);
            endpointsById.put(endpoint.id, endpoint);
        }
        return endpoint;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Posted twice, so a discoverer hears of the endpoint after the result of its start call.
     */
    private void postFound(final EndpointDiscoveryListener listener, final Endpoint found, final String serviceId) {
        final String name = found.advertisedName;
        post(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEndpointFound(found.id, found.deviceId, serviceId, name);
                    }
                });
            }
        });
    }

    private void postLost(final EndpointDiscoveryListener listener, final String endpointId) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onEndpointLost(endpointId);
            }
        });
    }

    private void postResponse(final ConnectionResponseCallback callback, final String endpointId,
                              final Status status, final byte[] payload) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionResponse(endpointId, status, payload);
            }
        });
    }

    private void postDisconnected(final MessageListener listener, final String endpointId) {
        if (listener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(endpointId);
            }
        });
    }

    private static byte[] copy(byte[] payload) {
        return payload == null ? null : payload.clone();
    }

    /**
     * Advertises this device under the given name to discoverers of the services the metadata
     * names, for the given time (0: until stopped).
     */
    public synchronized PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name,
                                                                               AppMetadata appMetadata, long durationMillis,
                                                                               ConnectionRequestListener listener) {
        if (client == null || !client.e()) {
            return new PendingResult<>(new StartAdvertisingResult(
                    new Status(ConnectionsStatusCodes.STATUS_ERROR)));
        }
        long now = System.currentTimeMillis();
        Endpoint endpoint = endpointOf(client);
        if (endpoint.isAdvertising(now)) {
            return new PendingResult<>(new StartAdvertisingResult(
                    new Status(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)));
        }
        endpoint.advertisedName = name;
        endpoint.appMetadata = appMetadata;
        endpoint.requestListener = listener;
        endpoint.advertisingUntil = until(now, durationMillis);

        for (Endpoint other : endpointsById.values()) {
            if (other != endpoint && other.isDiscovering(now) && appMetadata != null
                    && appMetadata.matches(other.discoveryServiceId)) {
                postFound(other.discoveryListener, endpoint, other.discoveryServiceId);
            }
        }
        return new PendingResult<>(new StartAdvertisingResult(new Status(ConnectionsStatusCodes.STATUS_OK)));
    }

    /**
     * Stops this device's discovery of the given service.
     */
    public synchronized void a(GoogleApiClient client, String serviceId) {
        Endpoint endpoint = endpointsByClient.get(client);
        if (endpoint != null && endpoint.discoveryListener != null
                && serviceId != null && serviceId.equals(endpoint.discoveryServiceId)) {
            endpoint.discoveryListener = null;
            endpoint.discoveryServiceId = null;
        }
    }

    /**
     * Looks for devices that advertise the service, for the given time (0: until stopped). Each one
     * found, now or later, is reported to the listener.
     */
    public synchronized PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
                                                             long durationMillis, EndpointDiscoveryListener listener) {
        if (client == null || !client.e()) {
            return new PendingResult<>(new Status(ConnectionsStatusCodes.STATUS_ERROR));
        }
        long now = System.currentTimeMillis();
        Endpoint endpoint = endpointOf(client);
        if (endpoint.isDiscovering(now)) {
            return new PendingResult<>(new Status(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING));
        }
        endpoint.discoveryServiceId = serviceId;
        endpoint.discoveryListener = listener;
        endpoint.discoveringUntil = until(now, durationMillis);

        for (Endpoint other : endpointsById.values()) {
            if (other != endpoint && other.isAdvertising(now) && other.appMetadata != null
                    && other.appMetadata.matches(serviceId)) {
                postFound(listener, other, serviceId);
            }
        }
        return new PendingResult<>(new Status(ConnectionsStatusCodes.STATUS_OK));
    }

    /**
     * Asks an advertising endpoint for a connection. Its answer goes to the response callback; once
     * accepted, its messages go to the message listener.
     */
    public synchronized void requestConnection(GoogleApiClient client, final String name, String remoteEndpointId,
                                               byte[] payload, ConnectionResponseCallback responseCallback,
                                               MessageListener messageListener) {
        Endpoint remote = endpointsById.get(remoteEndpointId);
        if (client == null || !client.e()) {
            postResponse(responseCallback, remoteEndpointId,
                    new Status(ConnectionsStatusCodes.STATUS_ERROR), null);
            return;
        }
        final Endpoint local = endpointOf(client);
        if (remote == null || remote == local || !remote.isAdvertising(System.currentTimeMillis())) {
            postResponse(responseCallback, remoteEndpointId,
                    new Status(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT),
                    null);
            return;
        }
        remote.pendingRequests.put(local.id, new PendingRequest(local, responseCallback, messageListener));
        final ConnectionRequestListener requestListener = remote.requestListener;
        final byte[] sent = copy(payload);
        post(new Runnable() {
            @Override
            public void run() {
                requestListener.onConnectionRequest(local.id, local.deviceId, name, sent);
            }
        });
    }

    /**
     * Accepts a pending request from the remote endpoint; the payload goes back to it with the
     * answer, and its messages go to the message listener.
     */
    public synchronized PendingResult<Status> acceptConnectionRequest(GoogleApiClient client, String remoteEndpointId,
                                                                      byte[] payload, MessageListener messageListener) {
        Endpoint local = endpointsByClient.get(client);
        PendingRequest request = local == null ? null : local.pendingRequests.remove(remoteEndpointId);
        if (request == null || !endpointsById.containsKey(request.from.id)) {
            return new PendingResult<>(new Status(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT));
        }
        local.connections.put(remoteEndpointId, messageListener);
        request.from.connections.put(local.id, request.messageListener);
        postResponse(request.responseCallback, local.id, new Status(ConnectionsStatusCodes.STATUS_OK), copy(payload));
        return new PendingResult<>(new Status(ConnectionsStatusCodes.STATUS_OK));
    }

    /**
     * Drops the remote endpoint: a request from it that is still unanswered is rejected, and a
     * connection with it is closed, which the other side hears through onDisconnected.
     */
    public synchronized void b(GoogleApiClient client, String remoteEndpointId) {
        Endpoint local = endpointsByClient.get(client);
        if (local != null) {
            disconnect(local, remoteEndpointId);
        }
    }

    private void disconnect(Endpoint local, String remoteEndpointId) {
        PendingRequest request = local.pendingRequests.remove(remoteEndpointId);
        if (request != null) {
            postResponse(request.responseCallback, local.id,
                    new Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED), null);
        }
        if (local.connections.remove(remoteEndpointId) != null) {
            Endpoint remote = endpointsById.get(remoteEndpointId);
            if (remote != null) {
                postDisconnected(remote.connections.remove(local.id), local.id);
            }
        }
    }

    /**
     * Sends a message to a connected endpoint; it reaches the listener registered there for this
     * connection.
     */
    public synchronized void a(GoogleApiClient client, final String remoteEndpointId, byte[] payload) {
        final Endpoint local = endpointsByClient.get(client);
        if (local == null || !local.connections.containsKey(remoteEndpointId)) {
            return;
        }
        Endpoint remote = endpointsById.get(remoteEndpointId);
        final MessageListener listener = remote == null ? null : remote.connections.get(local.id);
        if (listener == null) {
            return;
        }
        final byte[] sent = copy(payload);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onMessageReceived(local.id, sent, true);
            }
        });
    }

    /**
     * Stops advertising and discovery of this device and drops all its connections and requests.
     */
    public synchronized void a(GoogleApiClient client) {
        Endpoint local = endpointsByClient.remove(client);
        if (local == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (local.isAdvertising(now)) {
            for (Endpoint other : endpointsById.values()) {
                if (other != local && other.isDiscovering(now) && local.appMetadata != null
                        && local.appMetadata.matches(other.discoveryServiceId)) {
                    postLost(other.discoveryListener, local.id);
                }
            }
        }
        local.requestListener = null;
        local.discoveryListener = null;

        for (String remoteId : new ArrayList<>(local.pendingRequests.keySet())) {
            disconnect(local, remoteId);
        }
        for (String remoteId : new ArrayList<>(local.connections.keySet())) {
            disconnect(local, remoteId);
        }
        // Requests this device made that are still waiting for an answer are withdrawn.
        for (Endpoint other : endpointsById.values()) {
            other.pendingRequests.remove(local.id);
        }
        endpointsById.remove(local.id);
    }
}
