/*
 * Describes one automatic backup job by name, backup type and rule text.
 */
package kd.bos.olap.schedule

import kd.bos.olapServer2.replication.BackupType

open class AutoBackupRule (val jobName: String="", val backupType: BackupType,val rule:String) {
    /**
     * No-argument form gives an empty name and rule with incremental backup.
     */
    constructor():this("", BackupType.Increment,"")
}
