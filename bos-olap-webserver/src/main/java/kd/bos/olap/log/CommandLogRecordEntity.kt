/*
 * Holds an id, a trace id and a nullable time, all read-only.
 */
package kd.bos.olap.log

internal class CommandLogRecordEntity(
    val id: Long,
    val traceId: Long,
    val time: Long?)
