// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.dataSources

/**
 * Backup of the changes after [time] (epoch milliseconds), leaving out the transactions [ignoreIds].
 */
class TimeBackupCommandInfo(
    var time: Long = -1L,
    var ignoreIds: List<Long> = listOf()
) : CommandInfo() {
    override val type: String
        get() = "timeBackup"
}
