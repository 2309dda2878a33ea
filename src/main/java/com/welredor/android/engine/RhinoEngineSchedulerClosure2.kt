/*
 * Builds a scheduler that runs all work serially on one new single-thread executor.
 */
package com.welredor.android.engine

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors

internal object RhinoEngineSchedulerClosure2 : () -> Scheduler {
    override fun invoke(): Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
}
