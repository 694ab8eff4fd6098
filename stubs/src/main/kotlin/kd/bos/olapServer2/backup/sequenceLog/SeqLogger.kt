// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.backup.sequenceLog

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * An append-only log of records (id, bytes) in the folder [path], in files named by [nameStrategy].
 * Each record is stored as id, write time (epoch ms), length, bytes. A file holds at most [maxNumber] records
 * and the records of one day; then the next file begins. Reads see what has been flushed.
 * [zipFileCount] and [faultTolerance] are taken for the engine's signature; this stand-in neither zips nor repairs files.
 */
class SeqLogger(
    val path: String,
    private val maxNumber: Long,
    @Suppress("UNUSED_PARAMETER") zipFileCount: Int,
    @Suppress("UNUSED_PARAMETER") faultTolerance: Int,
    private val nameStrategy: SeqLogNameStrategy
) : Closeable {
    private val directory = File(path)
    private var output: DataOutputStream? = null
    private var currentFile: File? = null
    private var currentDate: LocalDate? = null
    private var currentCount = 0L
    private var nextSequence: Long
    private var _lastCommandId = 0L

    init {
        val files = nameStrategy.listFiles(directory)
        nextSequence = (files.lastOrNull()?.sequence ?: 0L) + 1
        for (f in files.asReversed()) {
            val last = DataInputStream(BufferedInputStream(FileInputStream(f.file))).use { input ->
                generateSequence { input.readRecord() }.lastOrNull()
            }
            if (last != null) {
                _lastCommandId = last.id
                break
            }
        }
    }

    /** The id of the last record written (0 when the log is empty). */
    val lastCommandId: Long
        @Synchronized get() = _lastCommandId

    @Synchronized
    fun write(id: Long, data: ByteBuffer) {
        val now = System.currentTimeMillis()
        val today = LocalDate.now()
        var out = output
        if (out == null || currentCount >= maxNumber || today != currentDate) {
            out?.close()
            directory.mkdirs()
            val file = File(directory, nameStrategy.getFileName(today, nextSequence++))
            out = DataOutputStream(BufferedOutputStream(FileOutputStream(file, true)))
            output = out
            currentFile = file
            currentDate = today
            currentCount = 0
        }
        val bytes = ByteArray(data.remaining())
        data.duplicate().get(bytes)
        out.writeLong(id)
        out.writeLong(now)
        out.writeInt(bytes.size)
        out.write(bytes)
        currentCount++
        _lastCommandId = id
    }

    @Synchronized
    fun flush() {
        output?.flush()
    }

    @Synchronized
    override fun close() {
        output?.close()
        output = null
        currentFile = null
    }

    /** Records from id [startId] on, in the order written. */
    fun <T> read(startId: Long, reader: ISeqLogRecordReader<T>): Flow<T> =
        readDirectoryFlow(nameStrategy, path, null, null, startId, null, reader)

    /** Records whose id is one of [ids], in the order written. */
    fun <T> read(ids: Array<Long>, reader: ISeqLogRecordReader<T>): Flow<T> =
        readDirectoryFlow(nameStrategy, path, ids, reader)

    /** Records written between [startTime] and [endTime], both included. */
    fun <T> read(startTime: LocalDateTime, endTime: LocalDateTime, reader: ISeqLogRecordReader<T>): Flow<T> =
        readDirectoryFlow(nameStrategy, path, startTime, endTime, null, null, reader)

    /** Deletes the files dated before [endTimeBefore], but not the one being written. */
    @Synchronized
    fun clearOldLog(endTimeBefore: LocalDate) {
        nameStrategy.listFiles(directory)
            .filter { it.date.isBefore(endTimeBefore) && it.file != currentFile }
            .forEach { it.file.delete() }
    }

    companion object {
        @JvmStatic
        fun createStrategy(@Suppress("UNUSED_PARAMETER") recordType: Class<*>, prefix: String): SeqLogNameStrategy =
            SeqLogNameStrategy(prefix)

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> createReader(recordType: Class<T>): ISeqLogRecordReader<T> = when (recordType) {
            ProfileLogData::class.java -> ISeqLogRecordReader { id, _, data -> ProfileLogData.parse(id, String(data, Charsets.UTF_8)) }
            ProfileCmdData::class.java -> ISeqLogRecordReader { id, _, data -> ProfileCmdData(id, String(data, Charsets.UTF_8)) }
            CommandLogRecord::class.java -> ISeqLogRecordReader { id, _, data -> CommandLogRecord.parse(id, data) }
            else -> throw IllegalArgumentException("No sequence log reader for ${recordType.name}")
        } as ISeqLogRecordReader<T>

        /**
         * Reads the log files of [strategy] in the folder [rootPath] without a logger: the records written between
         * [startTime] and [endTime] and with an id between [startId] and [endId], each bound being optional.
         */
        @JvmStatic
        fun <T> readDirectoryFlow(
            strategy: SeqLogNameStrategy, rootPath: String,
            startTime: LocalDateTime?, endTime: LocalDateTime?,
            startId: Long?, endId: Long?,
            reader: ISeqLogRecordReader<T>
        ): Flow<T> {
            val zone = ZoneId.systemDefault()
            val startMillis = startTime?.atZone(zone)?.toInstant()?.toEpochMilli()
            val endMillis = endTime?.atZone(zone)?.toInstant()?.toEpochMilli()
            return readFlow(strategy, rootPath,
                { date -> (startTime == null || !date.isBefore(startTime.toLocalDate())) && (endTime == null || !date.isAfter(endTime.toLocalDate())) },
                { id, time ->
                    (startMillis == null || time >= startMillis) && (endMillis == null || time <= endMillis) &&
                        (startId == null || id >= startId) && (endId == null || id <= endId)
                },
                reader)
        }

        /** Reads the records of [strategy] in the folder [rootPath] whose id is one of [ids]. */
        @JvmStatic
        fun <T> readDirectoryFlow(strategy: SeqLogNameStrategy, rootPath: String, ids: Array<Long>, reader: ISeqLogRecordReader<T>): Flow<T> {
            val wanted = ids.toHashSet()
            return readFlow(strategy, rootPath, { true }, { id, _ -> id in wanted }, reader)
        }

        private fun <T> readFlow(
            strategy: SeqLogNameStrategy, rootPath: String,
            fileFilter: (LocalDate) -> Boolean,
            recordFilter: (Long, Long) -> Boolean,
            reader: ISeqLogRecordReader<T>
        ): Flow<T> = flow {
            for (logFile in strategy.listFiles(File(rootPath))) {
                if (!fileFilter(logFile.date) || !logFile.file.exists()) continue
                DataInputStream(BufferedInputStream(FileInputStream(logFile.file))).use { input ->
                    while (true) {
                        val record = input.readRecord() ?: break
                        if (recordFilter(record.id, record.time)) emit(reader.read(record.id, record.time, record.data))
                    }
                }
            }
        }

        private class Record(val id: Long, val time: Long, val data: ByteArray)

        /** The next record, or null at the end of the file or at a record still being written. */
        private fun DataInputStream.readRecord(): Record? = try {
            val id = readLong()
            val time = readLong()
            val data = ByteArray(readInt())
            readFully(data)
            Record(id, time, data)
        } catch (e: EOFException) {
            null
        }
    }
}
