/*
 * Wraps a local file path as a backup target: reading requires the file to exist, while writing
 * creates it when missing. The url is left out of JSON, so it must be set in code after Jackson
 * builds the object.
 */
package kd.bos.olap.schedule

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kd.bos.olapServer2.backup.BackupFile

class DirectFile @JsonCreator constructor() : BackupFile() {
    @JsonIgnore
    var url = ""

    @Throws(IOException::class)
    fun inputStream(): InputStream {
        val file = File(url).takeIf { it.exists() } ?: throw IOException("the file: $url, does not exist!")
        return FileInputStream(file)
    }

    @Throws(IOException::class)
    fun outputStream(): OutputStream {
        // FileOutputStream opens without append, so an existing file's content is overwritten.
        val file = File(url).takeIf { !it.exists() }?.also { it.createNewFile() } ?: File(url)
        return FileOutputStream(file)
    }

}
