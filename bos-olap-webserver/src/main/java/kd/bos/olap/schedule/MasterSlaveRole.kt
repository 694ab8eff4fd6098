/*
 * Lists the role a server plays in a master/slave pairing, with None for neither.
 */
package kd.bos.olap.schedule

enum class MasterSlaveRole {
    Master,
    Slave,
    None
}
