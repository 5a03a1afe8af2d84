// Stand-in for com.google.android.gms.common.api.ResultCallback (Google Play services), which can't
// be had here: receives the result of a pending Nearby call on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
