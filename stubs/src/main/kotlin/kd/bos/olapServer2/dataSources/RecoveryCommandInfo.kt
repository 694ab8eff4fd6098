// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import kd.bos.olapServer2.backup.BackupFile

/**
 * Recovery of cube [cubeName] from the backup in [source].
 */
class RecoveryCommandInfo(
    var cubeName: String = "",
    @get:JsonSerialize(using = BackupFile.Serializer::class)
    @set:JsonDeserialize(using = BackupFile.Deserializer::class)
    var source: BackupFile = BackupFile.direct()
) : CommandInfo() {
    override val type: String
        get() = "recovery"
}
