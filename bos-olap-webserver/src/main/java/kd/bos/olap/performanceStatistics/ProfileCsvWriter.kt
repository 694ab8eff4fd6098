/*
 * Writes CSV rows to an output stream; each record is formatted into a reused buffer, written as
 * bytes, then the buffer is cleared.
 */
package kd.bos.olap.performanceStatistics

import java.io.OutputStream
import org.apache.commons.csv.CSVFormat

class ProfileCsvWriter(private val output: OutputStream,
                       getCsvHeadTitle: () -> Array<String>) {
    private val _format = run {
        val format = CSVFormat.DEFAULT.withSystemRecordSeparator().withNullString("")
        format.withHeader(*getCsvHeadTitle())
    }

    private val _rowAppend = StringBuilder()
    /**
     * Creating the printer puts the header titles into the buffer, so they reach the output with
     * the first writeContent call.
     */
    private val _printer = _format.print(_rowAppend)

    fun writeHead() {
        val bomArray = byteArrayOf(0xef.toByte(), 0xbb.toByte(), 0xbf.toByte())
        output.write(bomArray)
    }

    fun writeContent(any: Array<Any?>) {
        _printer.printRecord(*any)
        val bytes = _rowAppend.toString().toByteArray()
        output.write(bytes)
        // Clearing keeps a row from being written again.
        _rowAppend.setLength(0)
    }
}
