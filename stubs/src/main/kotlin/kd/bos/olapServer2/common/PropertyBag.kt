// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

class PropertyBag : ImmutablePropertyBag(emptyMap()), MutableMap<String, String> {
    override val keys: MutableSet<String> get() = items.keys
    override val values: MutableCollection<String> get() = items.values
    override val entries: MutableSet<MutableMap.MutableEntry<String, String>> get() = items.entries

    override fun put(key: String, value: String): String? = items.put(key, value)
    override fun putAll(from: Map<out String, String>) = items.putAll(from)
    override fun remove(key: String): String? = items.remove(key)
    override fun clear() = items.clear()
}
