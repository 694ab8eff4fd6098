// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.server

import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionTypes

/**
 * A transaction on one cube. Writes wait in [pending] (cell -> measure index -> value) and metadata changes in
 * [onCommit] until commit; rollback drops them. Write and metadata transactions hold the cube's write gate.
 */
internal class OlapTransaction(
    private val server: OlapServer,
    val cube: Cube,
    override val type: TransactionTypes
) : ITransaction {
    override val cubeName: String
        get() = cube.name

    override val version: Long = if (type == TransactionTypes.WriteTransaction) cube.version + 1 else cube.version

    val pending = HashMap<List<String>, HashMap<Int, Any?>>()
    val onCommit = ArrayList<() -> Unit>()

    private var finished = false

    val holdsGate: Boolean
        get() = type == TransactionTypes.WriteTransaction || type == TransactionTypes.MetadataTransaction

    override fun commit() {
        if (finished) return
        finished = true
        try {
            if (type == TransactionTypes.WriteTransaction) {
                server.applyCommit(this)
            }
            onCommit.forEach { it() }
        } finally {
            release()
        }
    }

    override fun rollback() {
        if (finished) return
        finished = true
        pending.clear()
        onCommit.clear()
        release()
    }

    private fun release() {
        if (holdsGate) {
            cube.writeGate.release()
        }
    }
}
