/*
 * Sends messages to Android logcat under one tag. Each severity method calls prepareLog, which
 * checks the shared logLevel threshold and appends any stack trace, then log, which writes the
 * text whole or in pieces.
 */
package com.welredor.android.common

import android.util.Log
import arrow.core.getOrElse
import arrow.core.toOption
import java.io.PrintWriter
import java.io.StringWriter

object LoggerImpl : Logger {

    private const val TAG = "Welredor"
    /**
     * Shorter messages go out in one call; a 9000-character line goes out as chunks of 4000, 4000
     * and 1000.
     */
    private const val MAX_LOG_LENGTH = 4000

    /**
     * Defaults to ERROR, so only e() prints until setLogLevel lowers it.
     */
    private var logLevel = Log.ERROR

    private fun getStackTraceString(throwable: Throwable): String {
        val sw = StringWriter(256)
        val pw = PrintWriter(sw, false)
        throwable.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    private fun log(priority: Int, message: String) {
        if (message.length < MAX_LOG_LENGTH) {
            if (priority == Log.ASSERT) {
                Log.wtf(TAG, message)
            } else {
                Log.println(priority, TAG, message)
            }
            return
        }

        // Long messages are split by line, then into chunks the log can hold
        message.lineSequence().flatMap {
            // Every line becomes its own log entry, even short ones; only lines over 4000
            // characters are cut further.
            it.chunkedSequence(MAX_LOG_LENGTH)
        }.forEach { chunk ->
            if (priority == Log.ASSERT) {
                Log.wtf(TAG, chunk)
            } else {
                Log.println(priority, TAG, chunk)
            }
        }
    }

    /**
     * log a message, with the stack trace of the throwable appended if one is given
     *
     * @param priority LogPriority
     * @param message String
     */
    private fun prepareLog(priority: Int, message: String, throwable: Throwable?) {

        // Priorities rise with severity, so with logLevel at WARN a DEBUG message (3 < 5) is
        // dropped.
        if (priority < logLevel) return

        val log = throwable.toOption().map { "$message\n${getStackTraceString(it)}" }.getOrElse { message }

        log(priority, log)
    }

    override fun d(message: String, throwable: Throwable?) {
        prepareLog(Log.DEBUG, message, throwable)
    }

    override fun e(message: String, throwable: Throwable?) {
        prepareLog(Log.ERROR, message, throwable)
    }

    override fun i(message: String, throwable: Throwable?) {
        prepareLog(Log.INFO, message, throwable)
    }

    /**
     * Takes any Int unchecked; a value above ERROR, such as ASSERT, silences every public method.
     */
    override fun setLogLevel(level: Int) {
        logLevel = level
    }

    override fun v(message: String, throwable: Throwable?) {
        prepareLog(Log.VERBOSE, message, throwable)
    }

    override fun w(message: String, throwable: Throwable?) {
        prepareLog(Log.WARN, message, throwable)
    }
}
