// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

/**
 * A command of the engine. Its JSON form names the command in "type"; [toString] gives that JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
abstract class CommandInfo {
    @get:JsonProperty(value = "type", access = JsonProperty.Access.READ_ONLY)
    abstract val type: String

    override fun toString(): String = mapper.writeValueAsString(this)

    companion object {
        internal val mapper: ObjectMapper = ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
    }
}
