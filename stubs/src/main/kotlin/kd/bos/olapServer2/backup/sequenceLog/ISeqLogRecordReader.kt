// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.backup.sequenceLog

/** Turns one stored record (its id, the time it was written in epoch milliseconds, its bytes) into a [T]. */
fun interface ISeqLogRecordReader<T> {
    fun read(id: Long, time: Long, data: ByteArray): T
}
