/*
 * Exposes the script text as an Observable that can emit more than once.
 */
package com.welredor.android.engine

import io.reactivex.Observable

internal interface ScriptProvider {
    val script: Observable<String>
}
