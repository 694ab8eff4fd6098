// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.tools

import java.io.DataOutputStream
import java.io.File
import java.io.OutputStream

/**
 * Writes recovery files to a stream: their count, then for each its name, its length and its bytes.
 */
class RecoveryFilesWriter(private val files: List<File>, private val output: OutputStream) {
    fun write() {
        val out = DataOutputStream(output)
        out.writeInt(files.size)
        for (file in files) {
            out.writeUTF(file.name)
            out.writeLong(file.length())
            file.inputStream().use { it.copyTo(out) }
        }
        out.flush()
    }
}
