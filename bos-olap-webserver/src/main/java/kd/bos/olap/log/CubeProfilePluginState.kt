/*
 * Jackson-bound contents of record.json: when and whether cube profiling runs, and its command id
 * window.
 */
package kd.bos.olap.log

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

internal class CubeProfilePluginState @JsonCreator constructor(
    @JsonProperty("startTime") val startTime: Long,
    @JsonProperty("enabled") val enabled: Boolean,
    @JsonProperty("startId") val startId: Long,
    @JsonProperty("endId") val endId: Long)
