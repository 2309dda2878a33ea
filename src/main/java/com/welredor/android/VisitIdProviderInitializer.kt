/*
 * Supplies a new VisitIdProviderImpl each time this function object is invoked.
 */
package com.welredor.android

import com.welredor.android.event.VisitIdProviderImpl

internal object VisitIdProviderInitializer : () -> VisitIdProviderImpl {
    override fun invoke(): VisitIdProviderImpl = VisitIdProviderImpl()
}
