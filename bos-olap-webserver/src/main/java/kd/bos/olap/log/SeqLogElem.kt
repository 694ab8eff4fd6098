/*
 * Holds one transaction log message with its id, optional trace id and time offset. The secondary
 * constructors also pass a command to the inherited setCommand.
 */
package kd.bos.olap.log

import kd.bos.olapServer2.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer2.backup.sequenceLog.LogMessage
import kd.bos.olapServer2.dataSources.CommandInfo

/**
 * 事务日志元素类
 */
class SeqLogElem(val id: Long, val traceId: Long?, val timeOffset: Long): LogMessage() {
    /**
     * The command may be null and goes to setCommand unchanged, along with the same id, trace id
     * and offset.
     */
    constructor(id: Long, traceId: Long?, timeOffset: Long, command: CommandInfo?): this(id, traceId, timeOffset) {
        setCommand(id, command, traceId, timeOffset)
    }
    constructor(id: Long, traceId: Long?, timeOffset: Long, command: String): this(id, traceId, timeOffset) {
        setCommand(id, command, traceId, timeOffset)
    }
    /**
     * A large command held in a BigStreamCache goes through the same setCommand call.
     */
    constructor(id: Long, traceId: Long?, timeOffset: Long, command: BigStreamCache): this(id, traceId, timeOffset) {
        setCommand(id, command, traceId, timeOffset)
    }
}
