/*
 * Wraps a GoogleApiClient set up with the Nearby Connections API and turns its events into calls
 * on one NearbyCallback. initialize builds the client with this object as its connection and
 * failure listener, so it must run before the other methods. startAdvertising and startDiscovery
 * call connectClient when the client check fails and then start the operation with this object as
 * listener. A successful requestConnection or connectToEndpoint stores the peer in endpointId and
 * sets connected. sendData gzips UTF-8 text to that peer, and onMessageReceived unzips incoming
 * payloads back into text. Each call into the callback is skipped when callback is null.
 */
package com.beldetec.budget.sync;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Class to simplify the handling of a Nearby Connections app.
 */
public class NearbyConnection implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        Connections.ConnectionRequestListener, Connections.EndpointDiscoveryListener, Connections.MessageListener {

    /**
     * May be null; every call on it is guarded.
     */
    private NearbyCallback callback;

    private GoogleApiClient googleApiClient;
    /**
     * The peer used by sendData, which does nothing while this is null. It is set by a successful
     * request or accept and cleared by a failed request and by onDisconnected.
     */
    private String endpointId;
    /**
     * Read by isConnected; onConnectionSuspended and onConnectionFailed clear it without clearing
     * endpointId.
     */
    private boolean connected = false;
    /**
     * Used by startAdvertising to put the app's package name in the advertised metadata.
     */
    private Context context;

    /**
     * Some callbacks are named for a different event than the one that triggers them:
     * onEndpointFound reports through onConnectionRequested, and onConnectionRequest reports
     * through onPayloadBytes.
     */
    public interface NearbyCallback {

        void onLog(String log);
        void onError(String message);
        void onAdvertisingStarted();
        void onDiscoveryStarted();
        void onAdvertisingError();
        void onDiscoveryAlreadyStarted();
        void onAdvertisingFailed();
        void onDiscoveryFailed();
        void onRequestResult(String endpointId, String endpointName, byte[] payloadByte);
        void onConnectionResult(String endpointId, String endpointName);
        void onEndpointLost(String endpointId);
        void onConnectionAccepted(String endpointName);
        void onConnectionRejected(String endpointName);
        void onDisconnected(String endpointId);
        void onPayloadBytes(String endpointId, String endpointName, String serviceId, byte[] payload);
        void onPayloadText(String endpointId, String text, boolean reverse);

        void onZipError();

        void onConnectionFailed(ConnectionResult result);

        void onConnectionRequested(String endpointId, String endpointName, String serviceId, String incomingContactName);
    }

    // Public ----------------------------------------------------------------------------------------------------------

    public void initialize(Context context, NearbyCallback callback) {
        this.context = context;
        this.callback = callback;

        // Initialize Google Play Services
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Nearby.CONNECTIONS_API)
                .b();
    }

    /**
     * message is never sent; it only comes back to the callback as the endpointName argument.
     * payloadText is encoded with the platform default charset, and null sends no payload. The
     * last argument, this, makes incoming messages reach onMessageReceived.
     */
    public void requestConnection(final String endpointName, String endpointId, final String message,
                                  String payloadText) {
        Nearby.Connections.requestConnection(googleApiClient,
                endpointName,
                endpointId,
                payloadText == null ? null : payloadText.getBytes(),
                new Connections.ConnectionResponseCallback() {
                    @Override
                    public void onConnectionResponse(String endpointId, Status status, byte[] payloadByte) {
                        if (status.e()) {
                            connected = true;
                            NearbyConnection.this.endpointId = endpointId;
                            if (callback != null) {
                                callback.onRequestResult(
                                        endpointId, message, payloadByte);
                            }
                        } else {
                            // On a failed response, advertising is stopped and the stored peer is
                            // cleared before the callback hears of it.
                            stopAdvertising();
                            connected = false;
                            NearbyConnection.this.endpointId = null;

                            if (callback != null) {
                                callback.onConnectionResult(endpointId, message);
                            }
                        }
                    }
                }, this);
    }

    public void stopAdvertising() {
        Nearby.Connections.a(googleApiClient, "com.beldetec.budget");
    }

    /**
     * Discovers under the fixed service id with a 30-second limit, and this object as listener
     * receives onEndpointFound and onEndpointLost. If the client check still fails after
     * connectClient, only onError is reported.
     */
    public void startDiscovery() {
        if (!googleApiClient.e()) {
            connectClient();
        }
        if (googleApiClient.e()) {

            Nearby.Connections.startDiscovery(googleApiClient, "com.beldetec.budget",
                    30 * 1000L /*30 sec*/,
                    this).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    if (status.e()) {
                        if (callback != null) {
                            callback.onDiscoveryStarted();
                        }
                    } else {
                        int statusCode = status.f();
                        // Already discovering is reported separately; STATUS_ERROR and every other
                        // code both end in onDiscoveryFailed.
                        if (statusCode == ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING) {
                            if (callback != null) {
                                callback.onDiscoveryAlreadyStarted();
                            }
                        } else if (statusCode == ConnectionsStatusCodes.STATUS_ERROR) {
                            if (callback != null) {
                                callback.onDiscoveryFailed();
                            }
                        } else {
                            if (callback != null) {
                                callback.onDiscoveryFailed();
                            }
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError("Not connected to Google API client!");
            }
        }
    }

    /**
     * Advertises localEndpointName with metadata naming this app's package. An already-running
     * advertisement is reported as onAdvertisingError, not onAdvertisingStarted.
     */
    public void startAdvertising(final String localEndpointName) {
        if (!googleApiClient.e()) {
            connectClient();
        }

        ArrayList<AppIdentifier> appIdentifierList = new ArrayList<>();
        appIdentifierList.add(new AppIdentifier(context.getPackageName()));
        final AppMetadata appMetadata = new AppMetadata(appIdentifierList);

        if (googleApiClient.e()) {

            Nearby.Connections.startAdvertising(googleApiClient, localEndpointName, appMetadata,
                    0L /* do not limit the duration of advertising */, this)
                    .setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>() {
                        @Override
                        public void onResult(Connections.StartAdvertisingResult result) {
                            if (result.b().e()) {
                                if (callback != null) {
                                    callback.onAdvertisingStarted();
                                }
                            } else {
                                int statusCode = result.b().f();
                                if (statusCode == ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING) {
                                    if (callback != null) {
                                        callback.onAdvertisingError();
                                    }
                                } else if (statusCode == ConnectionsStatusCodes.STATUS_ERROR) {
                                    if (callback != null) {
                                        callback.onAdvertisingFailed();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onAdvertisingFailed();
                                    }
                                }
                            }
                        }
                    });
        } else {
            if (callback != null) {
                callback.onError("Not connected to Google API client!");
            }
        }
    }

    public boolean isReady() {
        return true;
    }

    // GoogleApiClient

    public void connectClient() {
        googleApiClient.b();

        if (callback != null) {
            callback.onLog("Connecting to Google API client ...");
        }
    }

    public void disconnectClient() {
        Nearby.Connections.a(googleApiClient);
        if (googleApiClient.e() || googleApiClient.f()) {
            googleApiClient.c();
        }

        if (callback != null) {
            callback.onLog("Google API client disconnection ...");
        }
    }

    /**
     * The four arguments are passed to onPayloadBytes unchanged and in the same order.
     */
    @Override
    public void onConnectionRequest(final String localEndpointName, String endpointId, final String message,
                                    byte[] payload) {
        if (callback != null) {
            callback.onPayloadBytes(localEndpointName, endpointId, message, payload);
        }
    }

    /**
     * Accepts a request from endpointId, sending message in the default charset as the reply
     * payload; localEndpointName is only echoed to the callback. A rejection leaves endpointId and
     * connected as they were.
     */
    public void connectToEndpoint(final String endpointId, final String localEndpointName, final String message) {
        Nearby.Connections.acceptConnectionRequest(googleApiClient,
                endpointId,
                message == null ? null : message.getBytes(),
                this).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.e()) {
                    NearbyConnection.this.endpointId = endpointId;
                    connected = true;
                    if (callback != null) {
                        callback.onConnectionAccepted(localEndpointName);
                    }
                } else {
                    if (callback != null) {
                        callback.onConnectionRejected(localEndpointName);
                    }
                }
            }
        });
    }

    public void disconnectEndpoint(String endpointId) {
        Nearby.Connections.b(googleApiClient, endpointId);
    }

    /**
     * Expects gzip-compressed UTF-8 text, as produced by sendData. readLine drops line breaks, so
     * a payload of "a\nb" arrives as "ab". A decoding failure is only logged and does not trigger
     * onZipError.
     */
    @Override
    public void onMessageReceived(String endpointId, byte[] payload, boolean isReverse) {
        if (callback != null) {

            // Unzip

            try {
                GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(payload));

                BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
                String outStr = "";
                String line;
                while ((line = bf.readLine()) != null) {
                    outStr += line;
                }

                callback.onPayloadText(endpointId, outStr, isReverse);

            } catch (Exception e) {
                if (callback != null) {
                    callback.onLog("ERROR. UNZIP. " + e.getMessage());
                }
            }
        }
    }

    /**
     * Gzips the UTF-8 bytes of data and sends them to the stored peer. An IllegalArgumentException
     * is logged and also reported as onZipError, while any other exception is only logged.
     */
    public void sendData(String data) {
        if (endpointId != null) {

            // Zip

            try {

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(data.getBytes("UTF-8"));
                // Closing finishes the gzip stream before toByteArray; without it the bytes would
                // lack the gzip trailer and the receiver's GZIPInputStream would fail.
                gzip.close();

                Nearby.Connections.a(googleApiClient,
                        endpointId,
                        out.toByteArray());

            } catch (IllegalArgumentException e) {
                if (callback != null) {
                    callback.onLog("ERROR. ZIP. " + e.getClass().getSimpleName() + " - " + e.getMessage());
                    callback.onZipError();
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onLog("ERROR. ZIP. " + e.getClass().getSimpleName() + " - " + e.getMessage());
                }
            }
        }
    }

    // Connections listeners

    @Override
    public void onDisconnected(String endpointId) {
        // State is cleared before the callback runs, so isConnected already returns false inside
        // onDisconnected.
        this.connected = false;
        this.endpointId = null;

        if (callback != null) {
            callback.onLog("Disconnected! ");
            callback.onDisconnected(endpointId);
        }
    }

    @Override
    public void onEndpointLost(String endpointId) {

        if (callback != null) {
            callback.onEndpointLost(endpointId);
        }
    }

    @Override
    public void onEndpointFound(final String endpointId, final String endpointName, String serviceId, String message) {
        // message is passed on as the incomingContactName argument.
        if (callback != null) {
            callback.onConnectionRequested(endpointId, endpointName, serviceId, message);
        }
    }

    // GoogleApiClient.ConnectionCallbacks

    @Override
    public void onConnected(Bundle bundle) {
        if (callback != null) {
            callback.onLog("Google API client is connected!");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        connected = false;

        googleApiClient.d();

        if (callback != null) {
            // The cause constants come from the implemented ConnectionCallbacks interface; for
            // example, CAUSE_NETWORK_LOST produces "Network lost.", and any unlisted cause
            // produces "Unknown reason.".
            callback.onLog("Google API client connection suspended! " + (CAUSE_NETWORK_LOST == cause ? "Network lost." : (CAUSE_SERVICE_DISCONNECTED == cause ? "Service disconnected." : "Unknown reason.")));
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only connected is cleared here; the result is logged and then forwarded unchanged.
        this.connected = false;

        if (callback != null) {
            callback.onLog("Google API client is not connected! " + (result.e() == null ? "" : result.e()) + " - " + result.toString());
            callback.onConnectionFailed(result);
        }
    }
}
