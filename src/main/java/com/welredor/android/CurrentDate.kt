/*
 * Supplies a new Date holding the current time on every call.
 */
package com.welredor.android

import java.util.Date

internal object CurrentDate : () -> Date {

    override fun invoke(): Date = Date()
}
