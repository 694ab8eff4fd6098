// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

import java.io.File

/** The folder for temporary files of the current work, pushed into [OlapContext]. */
interface ITempFolder {
    val tempFolder: File

    companion object {
        /** Creates a temporary file in the context's temp folder, or in the system's when the context has none. */
        @JvmStatic
        fun createTempFile(prefix: String, suffix: String): File {
            val folder = OlapContext.tryGetContext(ITempFolder::class.java)?.tempFolder
                ?: File(System.getProperty("java.io.tmpdir"))
            folder.mkdirs()
            return File.createTempFile(prefix.padEnd(3, '_'), suffix, folder)
        }
    }
}
