/*
 * Presents a nested string-keyed map to Mustache as a map whose lookups wrap each found value for
 * another round of resolution. get and containsKey first try the whole key in the source map, then
 * treat it as a dotted path and walk nested Maps one segment at a time. Found values pass through
 * wrapValue, which leaves Lambdas and Booleans as they are and wraps Iterables and everything
 * else. Emptiness and value checks use the source map, and size is fixed when the object is built.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache

/**
 * When running to the tune of [com.samskivert.mustache.Mustache] context this will return
 * all values other than [Mustache.Lambda]s and [Boolean]s wrapped so that they get resolved by the [com.samskivert.mustache.Mustache]'s
 * normal way of doing business (meaning they'll use another layer of [AnalyticsJsonWrapper] resolvers).
 *
 */
class JsonificatorContext(private val sourceContext: Map<String, Any?>) : HashMap<String, Any?>() {

    /**
     * A literal key containing dots wins over the path it spells, and a null direct value falls
     * through to the path walk. For "user.name", a Map under "user" becomes the next level and its
     * "name" entry is returned; if "user" holds a String, the walk ends with null.
     */
    override operator fun get(key: String): Any? {
        sourceContext[key]?.let {
            return wrapValue(it)
        }

        val keyList = key.split(".")

        var currentLevelValue: Any? = null
        var currentLevel: Map<String, Any?>? = sourceContext

        keyList.forEach {
            currentLevelValue = currentLevel?.let { currentLevel ->
                currentLevel[it]
            }

            // Only Map values become the next level to search; anything else leaves none.
            currentLevel = null
            currentLevelValue?.let { currentLevelValueNotNull ->
                if (currentLevelValueNotNull is Map<*, *>) {
                    currentLevel = currentLevelValueNotNull as? Map<String, Any?>
                }
            }
        }

        return wrapValue(currentLevelValue)
    }

    override fun containsKey(key: String): Boolean {
        if (sourceContext.containsKey(key)) {
            return true
        }

        val keyList = key.split(".")

        // Each non-final segment must hold a Map to descend into, while the final segment only has
        // to be present, even with a null value.
        keyList.foldIndexed(sourceContext) { index, currentLevel, it ->
            if (!currentLevel.containsKey(it)) {
                return false
            }
            if (index != keyList.lastIndex) {
                (currentLevel[it] as? Map<String, Any?>)?.let {
                    return@foldIndexed it
                } ?: return false
            }
            return@foldIndexed currentLevel
        }

        return true
    }

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
        get() = super.entries

    override val keys: MutableSet<String>
        get() = super.keys

    override val size: Int = sourceContext.size

    override val values: MutableCollection<Any?>
        get() = super.values

    override fun getOrDefault(key: String, defaultValue: Any?): Any? {
        return super.getOrDefault(key, defaultValue)
    }

    override fun remove(key: String): Any? {
        return super.remove(key)
    }

    override fun remove(key: String, value: Any?): Boolean {
        return super.remove(key, value)
    }

    override fun containsValue(value: Any?): Boolean {
        return sourceContext.containsValue(value)
    }

    override fun isEmpty(): Boolean {
        return sourceContext.isEmpty()
    }

    private fun wrapValue(value: Any?): Any? {
        value ?: return null

        if (value is Mustache.Lambda) {
            return value
        }

        return when (value) {
            is Boolean -> {
                value
            }

            is Iterable<*> -> {
                AnalyticsJsonWrapperArray(value)
            }

            else -> {
                AnalyticsJsonWrapper(value)
            }
        }
    }

}
