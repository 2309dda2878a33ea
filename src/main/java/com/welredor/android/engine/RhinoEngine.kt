package com.welredor.android.engine

import com.welredor.android.common.Logger
import com.welredor.android.errorreporting.ErrorReporter
import com.squareup.moshi.Moshi

fun createEngine(
    moshi: Moshi,
    errorReporter: ErrorReporter,
    logger: Logger,
    engineTracker: EngineTracker?
): Engine = RhinoEngine(moshi, errorReporter, logger, engineTracker)
