/*
 * Creates a Moshi instance with the SDK's Either, Pair, object and date adapters registered; Moshi
 * consults adapters in the order they were added, so earlier factories take precedence; Kotlin
 * classes without an adapter of their own go through reflection last.
 */
package com.welredor.android

import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.moshi.EitherAdapterFactory
import com.welredor.android.common.moshi.ObjectAdapterFactory
import com.welredor.android.common.moshi.PairAdapterFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

internal object WelredorMoshiProvider : () -> Moshi {
    override fun invoke(): Moshi = Moshi.Builder()
        .add(EitherAdapterFactory)
        .add(PairAdapterFactory)
        .add(ObjectAdapterFactory)
        .add(DateAdapter)
        .add(KotlinJsonAdapterFactory())
        .build()
}
