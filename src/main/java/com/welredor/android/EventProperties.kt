package com.welredor.android

/**
 * Properties of a tracked event. Values may be strings, numbers, booleans, lists, maps or nested
 * EventProperties.
 */
class EventProperties private constructor(private val properties: Map<String, Any?>) {

    /**
     * The properties as plain maps and lists, nested EventProperties included.
     */
    internal fun toMap(): Map<String, Any?> = properties.mapValues { plain(it.value) }

    private fun plain(value: Any?): Any? = when (value) {
        is EventProperties -> value.toMap()
        is Map<*, *> -> value.entries.associate { it.key.toString() to plain(it.value) }
        is Iterable<*> -> value.map { plain(it) }
        is Array<*> -> value.map { plain(it) }
        else -> value
    }

    override fun toString(): String = toMap().toString()

    companion object {
        @JvmStatic
        fun from(vararg pairs: Pair<String, Any?>): EventProperties = EventProperties(linkedMapOf(*pairs))

        @JvmStatic
        fun from(properties: Map<String, Any?>): EventProperties = EventProperties(LinkedHashMap(properties))
    }
}
