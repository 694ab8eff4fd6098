// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

/**
 * Named string values: parameters and results of functions. Serialized by Jackson as a JSON object.
 * A name that is not there reads as empty text (the function executors cast to String and test isEmpty).
 */
open class ImmutablePropertyBag(values: Map<String, String>) : Map<String, String> {
    protected val items: LinkedHashMap<String, String> = LinkedHashMap(values)

    override val size: Int get() = items.size
    override fun isEmpty(): Boolean = items.isEmpty()
    override fun containsKey(key: String): Boolean = items.containsKey(key)
    override fun containsValue(value: String): Boolean = items.containsValue(value)
    override fun get(key: String): String = items[key] ?: ""
    override val keys: Set<String> get() = items.keys
    override val values: Collection<String> get() = items.values
    override val entries: Set<Map.Entry<String, String>> get() = items.entries

    override fun equals(other: Any?): Boolean = other is Map<*, *> && items == other
    override fun hashCode(): Int = items.hashCode()
    override fun toString(): String = items.toString()
}
