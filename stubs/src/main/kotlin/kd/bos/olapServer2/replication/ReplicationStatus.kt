// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.replication

enum class ReplicationStatus {
    None,
    Master,
    Slave
}
