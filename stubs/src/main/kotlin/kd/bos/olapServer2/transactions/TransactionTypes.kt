// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.transactions

/**
 * Transaction types; the codes are bit flags, lowest level first.
 */
enum class TransactionTypes(val code: Int) {
    NoneTransaction(1),
    ReadOnlyTransaction(2),
    WriteTransaction(4),
    MetadataTransaction(8);

    companion object {
        /** whether [type] (no transaction when null) is one of the types in [codes] */
        fun match(codes: Int, type: TransactionTypes?): Boolean = codes and (type ?: NoneTransaction).code != 0

        /** the lowest-level type in [codes] */
        fun lowerLevel(codes: Int): TransactionTypes =
            values().firstOrNull { codes and it.code != 0 } ?: throw IllegalArgumentException("no transaction type in code $codes")
    }
}
