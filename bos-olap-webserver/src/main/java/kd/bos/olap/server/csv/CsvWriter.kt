/*
 * Streams the result of an export's select query to an output stream as CSV. CSVPrinter writes
 * into the in-memory rowAppend, not the stream. write() runs the query, prints each batch the
 * server hands back into that buffer, copies the buffer to the stream and clears it.
 */
package kd.bos.olap.server.csv

import java.io.Closeable
import java.io.OutputStream

import kd.bos.olapServer2.dataSources.ExportCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter

class CsvWriter(val exportCommandInfo: ExportCommandInfo,
                val server: OlapServer,
                val session: OlapSession,
                val outputStream: OutputStream): Closeable {

    val queryCmd: SelectCommandInfo = exportCommandInfo.queryCommand
    val dims: List<String> = queryCmd.dimensions
    val measures: List<String> = queryCmd.measures
    var format: CSVFormat = CSVFormat.DEFAULT.withSystemRecordSeparator().withNullString("")
    val rowAppend = StringBuilder()
    val printer: CSVPrinter

    init {
        // The header is set before the printer is built, so CSVPrinter writes it into rowAppend at
        // construction, and it reaches the stream with the first batch.
        format = format.withHeader(*headers)
        printer = CSVPrinter(rowAppend, format)
    }

    // Measures come first, followed by dimensions
    private val headers: Array<String?> get() {
        val size = dims.size + measures.size
        val head = arrayOfNulls<String>(size)
        var idx = 0
        // For example, measures [m1] and dims [d1, d2] give size 3 and head [m1, d1, d2].
        while (idx < size) {
            head[idx] = if (idx < measures.size) measures[idx] else dims[idx - measures.size]
            idx++
        }
        return head
    }

     fun write() {
         var printBom = true
         val size = measures.size
         server.query(exportCommandInfo.queryCommand, session) {
             // Only the first measures.size cells of each row are checked, and String values there
             // get wrapped in literal quote characters.
             for (i in 0 until size) {
                 val value = it[i];
                 if (value is String) {
                     it[i] = "\"$value\""
                 }
             }
             printer.printRecords(it)
             // The byte order mark is written after printing but before the buffer copy, so it
             // still comes ahead of the header and the first rows.
             if (printBom) {
                 // 添加bom头
                 val bomBuffer = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
                 outputStream.write(bomBuffer)
                 printBom = false
             }
             // toByteArray() encodes as UTF-8, which matches the mark, and clearing the buffer
             // afterwards keeps a batch from being written twice.
             val bytes = rowAppend.toString().toByteArray()
             outputStream.write(bytes)
             rowAppend.setLength(0)
         }
     }

    /**
     * Closing the writer also closes the caller's output stream.
     */
    override fun close() {
        printer.flush()
        printer.close()
        this.outputStream.flush()
        this.outputStream.close()
    }
}
