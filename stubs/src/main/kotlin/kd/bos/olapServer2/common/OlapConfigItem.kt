// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.ResourceBundle

/**
 * A configuration item, set from a text value (web.xml context parameter, setConfigItem, refresh).
 * [update] with null goes back to the default. [lastValue] is the text last given to [update].
 * Items are serialized by Jackson for getConfigItems.
 */
abstract class OlapConfigItem(@get:JsonIgnore val parent: OlapConfigItem? = null) {
    abstract val name: String

    open val visible: Boolean get() = true

    open val refreshEnabled: Boolean get() = true

    var lastValue: String? = null
        private set

    /** The item's description from its resource bundle (key "<name>_description"), if there is one. */
    val description: String?
        get() = getRes()?.let { res -> "${name}_description".takeIf { res.containsKey(it) }?.let { res.getString(it) } }

    @JsonIgnore
    open fun getRes(): ResourceBundle? = parent?.getRes()

    @Synchronized
    fun update(newValue: String?) {
        updateCore(newValue)
        lastValue = newValue
    }

    protected abstract fun updateCore(newValue: String?)

    /** An item holding a value of type [T]; [defaultValueGetter], when it gives a value, wins over [defaultValue]. */
    abstract class OlapConfigTypeItem<T : Any>(
        final override val name: String,
        val defaultValue: T?,
        parent: OlapConfigItem?,
        val saveToFile: Boolean,
        val updateControl: Boolean,
        private val defaultValueGetter: (() -> T?)?
    ) : OlapConfigItem(parent) {
        @Volatile
        private var _value: T? = null

        override val refreshEnabled: Boolean get() = updateControl

        var value: T
            get() = _value ?: defaultValueGetter?.invoke() ?: defaultValue ?: emptyValue()
            set(v) = update(v.toString())

        protected abstract fun parse(text: String): T

        protected open fun emptyValue(): T = throw IllegalStateException("Config item $name has no value")

        override fun updateCore(newValue: String?) {
            _value = if (newValue == null) null else parse(newValue.trim())
        }
    }

    class OlapConfigStringTypeItem(
        name: String,
        defaultValue: String?,
        parent: OlapConfigItem? = null,
        saveToFile: Boolean = true,
        updateControl: Boolean = true,
        defaultValueGetter: (() -> String?)? = null
    ) : OlapConfigTypeItem<String>(name, defaultValue, parent, saveToFile, updateControl, defaultValueGetter) {
        override fun parse(text: String): String = text
        override fun emptyValue(): String = ""
    }

    class OlapConfigBoolTypeItem(
        name: String,
        defaultValue: Boolean,
        parent: OlapConfigItem? = null,
        saveToFile: Boolean = true,
        updateControl: Boolean = true
    ) : OlapConfigTypeItem<Boolean>(name, defaultValue, parent, saveToFile, updateControl, null) {
        override fun parse(text: String): Boolean = when (text.lowercase()) {
            "true" -> true
            "false" -> false
            else -> throw IllegalArgumentException("Config item $name needs true or false, not '$text'")
        }
    }

    class OlapConfigIntTypeItem(
        name: String,
        defaultValue: Int,
        val min: Int,
        val max: Int,
        parent: OlapConfigItem? = null,
        saveToFile: Boolean = true,
        updateControl: Boolean = true
    ) : OlapConfigTypeItem<Int>(name, defaultValue, parent, saveToFile, updateControl, null) {
        override fun parse(text: String): Int {
            val v = text.toIntOrNull() ?: throw IllegalArgumentException("Config item $name needs a whole number, not '$text'")
            require(v in min..max) { "Config item $name must be between $min and $max, not $v" }
            return v
        }
    }

    class OlapConfigLongTypeItem(
        name: String,
        defaultValue: Long,
        val min: Long,
        val max: Long,
        parent: OlapConfigItem? = null,
        saveToFile: Boolean = true,
        updateControl: Boolean = true
    ) : OlapConfigTypeItem<Long>(name, defaultValue, parent, saveToFile, updateControl, null) {
        override fun parse(text: String): Long {
            val v = text.toLongOrNull() ?: throw IllegalArgumentException("Config item $name needs a whole number, not '$text'")
            require(v in min..max) { "Config item $name must be between $min and $max, not $v" }
            return v
        }
    }
}
