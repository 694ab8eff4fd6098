// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.transactions

interface ITransaction {
    val type: TransactionTypes
    val cubeName: String

    /** the version the cube will have when a write transaction commits; the cube's version otherwise */
    val version: Long

    fun commit()
    fun rollback()
}
