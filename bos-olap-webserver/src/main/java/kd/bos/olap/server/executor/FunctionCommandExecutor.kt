/*
 * Runs a server-side function command and writes its result as JSON to the response. The base
 * command is cast to FunctionCommandInfo and executed through server.executeFunction with the
 * current session. Sandboxed execution is allowed.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class FunctionCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return command.toString()
    }

    override fun getAction(): String {
        return "cube:query"
    }

    override fun getCmdName(): String {
        return "HttpFunctionCommandExecutor"
    }

    override val command: FunctionCommandInfo
        get() {
        return super.command  as FunctionCommandInfo
    }

    override val transactionType: Int
        get() {
        // Combines the write, read-only and none transaction codes with bitwise or into one flag
        // set.
        return TransactionTypes.WriteTransaction.code or TransactionTypes.ReadOnlyTransaction.code or TransactionTypes.NoneTransaction.code
    }

    override fun isSupportSandbox(): Boolean {
        return true
    }
    override fun executeCore(): String {
        val result = server.executeFunction(command,session)
        JsonHelper.mapper.writeValue(olapAgency.response.outputStream,result)
        // The body has already been written to the stream, so an empty string is returned.
        return ""
    }
}
