/*
 * Returns true when the configuration's minimumVersion is 15 or lower; for example, 15 passes and
 * 16 fails.
 */
package com.welredor.android

import com.welredor.android.config.api.model.SdkConfiguration

import io.reactivex.functions.Function

internal object MinimumVersionCheck : Function<SdkConfiguration, Boolean> {

    override fun apply(t: SdkConfiguration): Boolean = 15 >= t.minimumVersion
}
