/*
 * Holds one history entry returned by the trace function, and its Jackson annotations fix the JSON
 * field names for writing and reading.
 */
package kd.bos.olap.log

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class TransactionTraceInfo @JsonCreator constructor(
        @JsonProperty("transactionId")
        val transactionId: Long,
        @JsonProperty("traceId")
        val traceId: Long?,
        @JsonProperty("time")
        val time: String?,
        @JsonProperty("value")
        val value: Any?)
