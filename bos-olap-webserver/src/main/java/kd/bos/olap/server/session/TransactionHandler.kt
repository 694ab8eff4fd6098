/*
 * Keeps at most one open transaction per handler. tryBegin opens the transaction or checks a
 * further command against the open one. commit, rollback and tryCommit end it and clear the field,
 * so the next tryBegin opens a fresh transaction, and a rolled-back write transaction is recorded
 * in the rollback log.
 */
package kd.bos.olap.server.session

import kd.bos.olap.log.OlapRollbackLogPlugin
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionTypes

class TransactionHandler(private val rollbackLog: OlapRollbackLogPlugin) {

    private var _transaction: ITransaction? = null

    fun isInTransaction() = _transaction != null

    /**
     * 获取当前事务信息，注意，在串行化情况下，不要保存transaction的引用。
     */
    val currentTransaction: ITransaction get() =
            _transaction ?: throw RuntimeException()

    fun tryGetCurrentTransaction() = _transaction

    fun tryBegin(currentServer: HttpOlapServer, type: Int, cubeName: String): ITransaction {
        var transaction = _transaction
        // 没有事务的时候打开事务，有事务的时候检查事务类型是否匹配
        if (transaction == null) {
            // The transaction is opened at the level given by TransactionTypes.lowerLevel(type)
            // and stored, so that later commands reuse it.
            transaction = currentServer.olapServer.beginTransaction(cubeName, TransactionTypes.lowerLevel(type))
            _transaction = transaction
        } else {
            // A reused transaction must match the requested type and belong to the same cube;
            // otherwise the command fails and the transaction stays open.
            if (!TransactionTypes.match(type, transaction.type)) {
                throw RuntimeException("Execute this command at least in " + TransactionTypes.lowerLevel(type) +
                        " transaction, and currently in transaction " + transaction.type)
            }
            if (transaction.cubeName != cubeName) {
                throw RuntimeException("Executing cube(" + cubeName + ") related commands in a transaction of cube(" + transaction.cubeName + ") is not allowed!")
            }
        }
        return transaction
    }

    fun commit() {
        _transaction?.commit()
        _transaction = null
    }

    fun rollback() {
        _transaction?.let {
            it.rollback()
            if (it.type == TransactionTypes.WriteTransaction) {
                rollbackLog.write(it.cubeName, it.version)
            }
        }
        _transaction = null
    }

    fun tryCommit() {
        if (_transaction != null) {
            try {
                commit()
            } catch (ex: Exception) {
                // commit threw before clearing the field, so rollback still finds the transaction,
                // and the original exception is then rethrown.
                rollback()
                throw ex
            }
        }
    }
}
