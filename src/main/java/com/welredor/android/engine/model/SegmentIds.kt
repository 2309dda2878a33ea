@file:JvmName("SegmentIds")

package com.welredor.android.engine.model

/**
 * The active segments as numbers, in order.
 */
internal fun segments(queryStates: Map<String, QueryState>): List<Int> =
    queryStates.segments().mapNotNull { it.toIntOrNull() }.sorted()
