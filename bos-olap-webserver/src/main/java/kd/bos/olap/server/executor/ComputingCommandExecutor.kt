/*
 * Runs a computing command against a cube inside a write transaction, with timeout, sandbox and
 * profiling support. When transaction logging is on and the session is not tied to a sandbox, it
 * then logs the command with the current transaction version and trace id. The command is the base
 * command narrowed to ComputingCommandInfo, and its string form is built once and cached.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class ComputingCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    private var _cmdStr: String? = null

    override fun getCommandStr(): String {
        if (_cmdStr == null) {
            _cmdStr = command.toString()
        }
        return _cmdStr!!
    }

    override fun getAction(): String {
        return "cube:computing"
    }

    override fun getCmdName(): String {
        return "HttpComputingCommandExecutor"
    }

    /**
     * Casts on every access; a base command of another type throws ClassCastException.
     */
    override val command: ComputingCommandInfo
        get() = super.command as ComputingCommandInfo

    override val isSupportedTimeout: Boolean
        get() {
        return true
    }

    override fun isSupportSandbox(): Boolean {
        return true
    }

    override fun isSupportProfile(): Boolean {
        return true
    }

    override val transactionType: Int
        get() = TransactionTypes.WriteTransaction.code

    override fun executeCore(): String {
        server.computing(command, session)
        // Runs only after computing returns, so a computation that throws is never logged.
        if (currentServer.isTransactionLogEnabled && !isAssociatedWithSandbox) {
            val transactionVersion = olapAgency.session.transactionHandler.currentTransaction.version
            currentServer.transactionLog.write(cubeName, transactionVersion, traceId, command)
        }

        return "true"
    }
}
