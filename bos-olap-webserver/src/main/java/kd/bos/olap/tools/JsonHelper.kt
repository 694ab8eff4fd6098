/*
 * Holds one shared Jackson ObjectMapper that leaves null-valued properties out of the JSON it
 * writes.
 */
package kd.bos.olap.tools

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper

object JsonHelper{
    val mapper = ObjectMapper()
    init {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
    }
}
