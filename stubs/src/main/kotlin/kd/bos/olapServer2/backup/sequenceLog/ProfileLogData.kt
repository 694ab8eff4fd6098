// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.backup.sequenceLog

/**
 * One profile line, as kd.bos.olap.log.OlapProfileLogPluginWriteClosure writes it:
 * `begin,traceId,threadName,commandType,hashcode,statistic,...`, numbers in hex, an empty field for an absent
 * trace id or a negative statistic (read back as -1). The statistics after begin come in the order of the
 * command statistics items: waitingMetadataLock, calculating, writing, finishing, end, selectCount, writeCount,
 * metadataLockTimeSpan, dataLockTimeSpan, selectOutputCount.
 */
class ProfileLogData(
    val commandId: Long,
    val begin: Long,
    val traceId: Long,
    val threadName: String,
    val commandType: String,
    val hashcode: String,
    private val statistics: LongArray
) {
    val waitingMetadataLock: Long get() = statistic(0)
    val calculating: Long get() = statistic(1)
    val writing: Long get() = statistic(2)
    val finishing: Long get() = statistic(3)
    val end: Long get() = statistic(4)
    val selectCount: Long get() = statistic(5)
    val writeCount: Long get() = statistic(6)
    val metadataLockTimeSpan: Long get() = statistic(7)
    val dataLockTimeSpan: Long get() = statistic(8)
    val selectOutputCount: Long get() = statistic(9)

    private fun statistic(index: Int): Long = statistics.getOrElse(index) { -1L }

    /** Thread, command type, command id, trace id, then begin and every statistic: the columns of the profile tables. */
    fun getExportTableArray(): Array<Any?> =
        arrayOf(threadName, commandType, commandId, traceId, begin, *statistics.toTypedArray())

    companion object {
        private fun hex(field: String?): Long = if (field.isNullOrEmpty()) -1L else field.toLong(16)

        @JvmStatic
        fun parse(commandId: Long, line: String): ProfileLogData {
            val fields = line.trimEnd('\n', '\r').split(',')
            require(fields.size >= 5) { "Bad profile line of command $commandId: $line" }
            return ProfileLogData(
                commandId,
                hex(fields[0]),
                hex(fields[1]),
                fields[2],
                fields[3],
                fields[4],
                LongArray(fields.size - 5) { hex(fields[it + 5]) }
            )
        }
    }
}
