/*
 * Holds one session's id and its current transaction and command, either of which may be null.
 */
package kd.bos.olap.performanceStatistics

import com.fasterxml.jackson.annotation.JsonProperty

class SessionItem(
    @JsonProperty("sessionId") val sessionId:Long,
    @JsonProperty("currentTransaction") val currentTransactionItem: TransactionItem?,
    @JsonProperty("currentCommand") val currentCommand: CommandExecutorItem?)
