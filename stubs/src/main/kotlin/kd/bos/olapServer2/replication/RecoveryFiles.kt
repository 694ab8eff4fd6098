// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.replication

import java.io.File
import kd.bos.olapServer2.common.Paths

/**
 * The recovery files of a node: cube backups that a master hands to its slaves, kept in the "recovery"
 * folder of the redo path. A file's log sequence number is the number after the last '_' of its name.
 */
object RecoveryFiles {
    private const val RECOVERY_FOLDER = "recovery"

    fun getOrCreatePath(redoPath: String, create: Boolean): String {
        val folder = Paths.get(redoPath, RECOVERY_FOLDER).toFile()
        if (create && !folder.exists()) {
            folder.mkdirs()
        }
        return folder.path
    }

    /** the recovery files whose sequence number is at least [startLsn], in order */
    fun getRecoveryFilesByStartLsn(redoPath: String, startLsn: Long): List<File> {
        val files = File(getOrCreatePath(redoPath, false)).listFiles() ?: return listOf()
        return files.filter { it.isFile }
            .mapNotNull { file -> lsnOf(file)?.let { it to file } }
            .filter { it.first >= startLsn }
            .sortedBy { it.first }
            .map { it.second }
    }

    private fun lsnOf(file: File): Long? = file.nameWithoutExtension.substringAfterLast('_').toLongOrNull()
}
