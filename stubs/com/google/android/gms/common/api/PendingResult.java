// Stand-in for the pending result that Google Play services calls return (Nearby.Connections
// startAdvertising, startDiscovery, acceptConnectionRequest), which can't be had here. The result
// is known when the call returns; a callback set on it gets it posted to the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
