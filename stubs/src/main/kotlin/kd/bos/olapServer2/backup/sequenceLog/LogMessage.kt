// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.backup.sequenceLog

import java.io.StringWriter
import java.io.Writer
import java.nio.ByteBuffer
import kd.bos.olapServer2.dataSources.CommandInfo

/**
 * The bytes of one log record, made when the message is created (the writer thread only stores them).
 * [cmdData] is the command text (a CommandInfo's JSON from its toString, a body as given, or a profile line);
 * [logData] is what a transaction log stores: "traceId,time\n" then the command text, traceId -1 when there is none.
 * The id is the record's key, given to [SeqLogger.write] beside the message.
 */
open class LogMessage {
    var cmdData: ByteBuffer = ByteBuffer.allocate(0)
        private set

    var logData: ByteBuffer = ByteBuffer.allocate(0)
        private set

    private fun setData(command: ByteArray) {
        cmdData = ByteBuffer.wrap(command)
        logData = cmdData
    }

    private fun setData(command: ByteArray, traceId: Long?, timeOffset: Long) {
        cmdData = ByteBuffer.wrap(command)
        val header = "${traceId ?: -1},$timeOffset\n".toByteArray(Charsets.UTF_8)
        logData = ByteBuffer.wrap(header + command)
    }

    fun setCommand(@Suppress("UNUSED_PARAMETER") id: Long, command: CommandInfo?) = setData(toBytes(command))

    fun setCommand(@Suppress("UNUSED_PARAMETER") id: Long, command: String) = setData(command.toByteArray(Charsets.UTF_8))

    /** The text that [write] writes, e.g. a profile line. */
    fun setCommand(@Suppress("UNUSED_PARAMETER") id: Long, write: (Writer) -> Unit) =
        setData(StringWriter().also(write).toString().toByteArray(Charsets.UTF_8))

    fun setCommand(@Suppress("UNUSED_PARAMETER") id: Long, command: CommandInfo?, traceId: Long?, timeOffset: Long) =
        setData(toBytes(command), traceId, timeOffset)

    fun setCommand(@Suppress("UNUSED_PARAMETER") id: Long, command: String, traceId: Long?, timeOffset: Long) =
        setData(command.toByteArray(Charsets.UTF_8), traceId, timeOffset)

    /** Takes the cached body and closes the cache. */
    fun setCommand(@Suppress("UNUSED_PARAMETER") id: Long, command: BigStreamCache, traceId: Long?, timeOffset: Long) {
        try {
            setData(command.readBytes(), traceId, timeOffset)
        } finally {
            command.close()
        }
    }

    private fun toBytes(command: CommandInfo?): ByteArray = command?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
}
