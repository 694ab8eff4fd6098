// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.common.PropertyBag

/**
 * Runs the function [name] with [parameters] (text values).
 */
class FunctionCommandInfo(var name: String = "") : CommandInfo() {
    @get:JsonIgnore
    val parameters: PropertyBag = PropertyBag()

    override val type: String
        get() = "function"

    @JsonProperty("parameters")
    private fun getParameterValues(): Map<String, String> = LinkedHashMap(parameters)

    @JsonProperty("parameters")
    private fun setParameterValues(values: Map<String, Any?>) {
        for ((key, value) in values) {
            if (value != null) {
                parameters[key] = value.toString()
            }
        }
    }
}
