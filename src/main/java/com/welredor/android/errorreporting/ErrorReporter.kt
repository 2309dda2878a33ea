/*
 * Takes a message, with an optional throwable, for each error reported.
 */
package com.welredor.android.errorreporting

internal interface ErrorReporter {
    fun report(message: String, throwable: Throwable? = null)
}
