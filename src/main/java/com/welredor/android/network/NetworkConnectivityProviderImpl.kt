/*
 * Turns the system connectivity broadcast into an Observable of connected or not connected. Each
 * subscriber registers its own receiver, which is unregistered when the subscription is disposed.
 * The subscriber first receives the status read at subscribe time.
 */
package com.welredor.android.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.welredor.android.errorreporting.ErrorReporter
import io.reactivex.Observable

/**
 * The current status, then each change announced by the system's connectivity broadcast.
 */
internal class NetworkConnectivityProviderImpl(
    private val context: Context,
    private val errorReporter: ErrorReporter
) : NetworkConnectivityProvider {

    @Suppress("DEPRECATION")
    private fun status(): NetworkConnectivityProvider.Status {
        // A missing connectivity service or no active network counts as not connected.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return if (manager?.activeNetworkInfo?.isConnected == true) {
            NetworkConnectivityProvider.Status.CONNECTED
        } else {
            NetworkConnectivityProvider.Status.NOT_CONNECTED
        }
    }

    @Suppress("DEPRECATION")
    private val observable: Observable<NetworkConnectivityProvider.Status> = Observable.create<NetworkConnectivityProvider.Status> { emitter ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                emitter.onNext(status())
            }
        }
        try {
            // If registration throws, the error is reported and the subscriber still gets the
            // current status once, but no later changes.
            context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            emitter.setCancellable { context.unregisterReceiver(receiver) }
        } catch (e: Exception) {
            errorReporter.report("Unable to watch network connectivity", e)
        }
        // Emitted after registering, so a change between reading and registering is not missed;
        // distinctUntilChanged drops a broadcast that repeats this status.
        emitter.onNext(status())
    }.distinctUntilChanged()

    override fun getObservable(): Observable<NetworkConnectivityProvider.Status> = observable
}
