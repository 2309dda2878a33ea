/*
 * Maps the engine-enabled flag to the Completable that drives the SDK. When enabled, it merges
 * into one Completable: alias provider registration, the engine state loop, event tracking, event
 * publishing and purging, alias publishing, error and metric tasks, the reaction and segment
 * listeners, and queue completion. When disabled, it sets the metrics state to Stopped and calls
 * registerAliasProviders with null in place of the alias storage.
 */
package com.welredor.android

import com.welredor.android.engine.EngineStateManager
import com.welredor.android.errorreporting.ErrorPublisher
import com.welredor.android.event.EventPublisher
import com.welredor.android.event.EventPurger
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.identify.AliasStorage

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

internal class EngineEnabledMapper(
    private val welredor: Welredor,
    private val engineStateManager: EngineStateManager,
    private val eventPublisher: EventPublisher,
    private val eventPurger: EventPurger,
    private val aliasPublisher: AliasPublisher,
    private val aliasPropertiesPublisher: AliasPropertiesPublisher,
    private val errorPublisher: ErrorPublisher
) : Function<Boolean, CompletableSource> {

    override fun apply(enabled: Boolean): CompletableSource =
        if (enabled) {
            // mergeArray subscribes to the sources in array order and runs them together. The
            // merge completes only when every source completes, and the first error from any
            // source ends it and disposes the rest. completeQueue therefore runs once all earlier
            // sources have been subscribed, not after they finish.
            Completable.mergeArray(
                Completable.fromCallable { welredor.registerAliasProviders(welredor.aliasStorage as AliasStorage) },
                engineStateManager.run(),
                welredor.eventTrackerImpl.tracking(),
                eventPublisher.publishEvents(),
                eventPurger.monitor(),
                aliasPublisher.publish(),
                aliasPropertiesPublisher.publish(),
                welredor.reportAndCompleteIfError(errorPublisher.publish(), "Stop ErrorPublisher in main reactive loop"),
                welredor.reportAndCompleteIfError(welredor.metricTracker.track(), "Stop MetricTracker in main reactive loop"),
                welredor.reportAndCompleteIfError(welredor.metricPublisher.publish(), "Stop MetricPublisher in main reactive loop"),
                welredor.listenForReactionChanges(),
                welredor.listenForSegmentChanges(),
                Completable.fromAction { welredor.completeQueue() }
            )
        } else {
            Completable.fromCallable {
                welredor.metricUpdater.updateMetrics(ResetMetrics)
                welredor.registerAliasProviders(null)
            }
        }
}
