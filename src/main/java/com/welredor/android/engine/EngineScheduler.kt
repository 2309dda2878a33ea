package com.welredor.android.engine

import io.reactivex.Scheduler

internal interface EngineScheduler {
    /**
     * The one thread every call into the engine runs on.
     */
    fun engineScheduler(): Scheduler
}
