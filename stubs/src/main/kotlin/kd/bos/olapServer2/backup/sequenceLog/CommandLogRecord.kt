// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.backup.sequenceLog

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * One transaction log record: the transaction id, the trace id (-1 when there is none), the time of the
 * command in epoch milliseconds and the command text (for a write, its whole body).
 */
class CommandLogRecord(val id: Long, val traceId: Long, val time: Long?, val command: InputStream) {
    companion object {
        /** Reads the record that [LogMessage.setCommand] with trace id and time wrote: "traceId,time\n" then the command. */
        internal fun parse(id: Long, data: ByteArray): CommandLogRecord {
            val end = data.indexOf('\n'.code.toByte())
            require(end >= 0) { "Transaction log record $id has no header" }
            val header = String(data, 0, end, Charsets.UTF_8).split(',')
            return CommandLogRecord(
                id,
                header[0].toLong(),
                header.getOrNull(1)?.toLongOrNull(),
                ByteArrayInputStream(data, end + 1, data.size - end - 1)
            )
        }
    }
}
