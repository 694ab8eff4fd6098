// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.replication

enum class BackupType {
    /** every cube's snapshot */
    Total,
    /** every cube's snapshot, taken while writes are held */
    LockTotal,
    /** the changes since the previous backup */
    Increment
}
