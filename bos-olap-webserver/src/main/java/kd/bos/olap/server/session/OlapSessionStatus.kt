/*
 * States a session can be in: three transaction kinds, idle, and closed.
 */
package kd.bos.olap.server.session

/**
 * Olap 会话状态
 */
enum class OlapSessionStatus {
    ReadTransaction, WriteTransaction, MetadataTransaction,
    Idle,
    Close
}
