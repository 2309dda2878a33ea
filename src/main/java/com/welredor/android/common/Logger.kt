/*
 * Defines the logging contract: a level threshold plus one method per severity, each taking a
 * message and an optional throwable that an implementation may attach.
 */
package com.welredor.android.common

/**
 * Interface Logger for write log message
 */
interface Logger {

    /**
     * In LoggerImpl the value is an android.util.Log priority, and messages below it are
     * discarded.
     */
    fun setLogLevel(level: Int)

    /**
     * log verbose message
     *
     * @param message String - message to log
     */
    fun v(message: String, throwable: Throwable? = null)

    /**
     * log info message
     *
     * @param message String - message to log
     */
    fun i(message: String, throwable: Throwable? = null)

    /**
     * log debug message
     *
     * @param message String - message to log
     */
    fun d(message: String, throwable: Throwable? = null)

    /**
     * log error message
     *
     * @param message String - message to log
     */
    fun e(message: String, throwable: Throwable? = null)

    /**
     * log warning message
     *
     * @param message String - message to log
     */
    fun w(message: String, throwable: Throwable? = null)
}
