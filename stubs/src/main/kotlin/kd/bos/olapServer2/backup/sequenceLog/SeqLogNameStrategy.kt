// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Names the files of a sequence log: `<prefix>_<yyyyMMdd>_<sequence>.log`, the date being the day of the file's
 * records and the sequence growing from file to file.
 */
class SeqLogNameStrategy(val prefix: String) {

    class LogFile(val file: File, val date: LocalDate, val sequence: Long)

    fun getFileName(date: LocalDate, sequence: Long): String =
        "${prefix}_${date.format(DateTimeFormatter.BASIC_ISO_DATE)}_${"%08d".format(sequence)}.log"

    /** This strategy's files in [directory], by sequence. */
    fun listFiles(directory: File): List<LogFile> =
        (directory.listFiles() ?: emptyArray())
            .mapNotNull { f -> parse(f.name, prefix)?.let { LogFile(f, it.first, it.second) } }
            .sortedBy { it.sequence }

    companion object {
        private val namePattern = Regex("^(.+)_(\\d{8})_(\\d+)\\.log$")

        private fun parse(fileName: String, prefix: String): Pair<LocalDate, Long>? {
            val m = namePattern.matchEntire(fileName) ?: return null
            if (m.groupValues[1] != prefix) return null
            return Pair(LocalDate.parse(m.groupValues[2], DateTimeFormatter.BASIC_ISO_DATE), m.groupValues[3].toLong())
        }

        /** Whether [fileName] is a log file of [prefix] dated before [maxHistoryDay]. */
        @JvmStatic
        fun getRemoveFileFlag(fileName: String, prefix: String, maxHistoryDay: LocalDate): Boolean =
            parse(fileName, prefix)?.let { it.first.isBefore(maxHistoryDay) } ?: false

        /** A day given as yyyy-MM-dd (anything after the date is ignored) or as yyyyMMdd. */
        @JvmStatic
        fun parseLocalDate(text: String): LocalDate {
            val s = text.trim()
            return if (s.length >= 10 && s[4] == '-') LocalDate.parse(s.substring(0, 10))
            else LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE)
        }
    }
}
