package com.welredor.android.engine

import java.io.Closeable

/**
 * The engine interface that is used.
 *
 * It combines all other interfaces of this package
 *
 * @see [EngineStateTracker]
 * @see [EngineEventTracker]
 * @see [QueryStateProvider]
 * @see [QuerySegmentsProvider]
 * @see [EngineScheduler]
 */
internal interface Engine : EngineStateTracker, EngineEventTracker, QueryStateProvider, QuerySegmentsProvider, EngineScheduler, Closeable
