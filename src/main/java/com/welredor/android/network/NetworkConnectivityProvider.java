package com.welredor.android.network;

import io.reactivex.Observable;

/**
 * The device's connectivity (callers read it as getObservable() or as the Kotlin property
 * observable).
 */
public interface NetworkConnectivityProvider {
    enum Status { CONNECTED, NOT_CONNECTED }

    Observable<Status> getObservable();
}
