// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.backup.sequenceLog

/** The command text of one profiled command. */
class ProfileCmdData(val id: Long, val command: String)
