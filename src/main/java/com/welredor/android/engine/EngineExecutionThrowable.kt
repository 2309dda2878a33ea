package com.welredor.android.engine

/**
 * A script statement that failed, with the statement.
 */
internal class EngineExecutionThrowable(val js: String, cause: Throwable) :
    Exception("Script failed: ${js.take(200)}", cause)
