// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import kd.bos.olapServer2.backup.BackupFile

/**
 * Backup of a cube into [target]; with [time] or [ignoreIds] the server makes it a time backup instead.
 */
class BackupCommandInfo(
    @get:JsonSerialize(using = BackupFile.Serializer::class)
    @set:JsonDeserialize(using = BackupFile.Deserializer::class)
    var target: BackupFile = BackupFile.direct()
) : CommandInfo() {
    var time: Long = -1L
    var ignoreIds: List<Long> = listOf()

    override val type: String
        get() = "backup"
}
