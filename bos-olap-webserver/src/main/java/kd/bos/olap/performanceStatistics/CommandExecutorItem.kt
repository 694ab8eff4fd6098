/*
 * Holds one executed command's id, cube name, command text, state and execution time, with the
 * JSON property names Jackson uses.
 */
package kd.bos.olap.performanceStatistics

import com.fasterxml.jackson.annotation.JsonProperty

class CommandExecutorItem(@JsonProperty("id") val commandId: Long,
                          @JsonProperty("cubeName") val cubeName: String,
                          @JsonProperty("commandStr") val commandStr: String,
                          @JsonProperty("state") val state: String,
                          @JsonProperty("executeTime") val executeTime: Long
)
