/*
 * Runs a metadata command through the server and, when transaction logging is on, appends it to
 * the transaction log. Before the base class is built, the companion's update may replace the
 * agency, so a cube created with an empty cube name is named after the command. Cube creation runs
 * with no transaction and is logged as version 1. Other commands run in a metadata transaction and
 * are logged with the current transaction's version. Dropping a sandbox also clears the sandbox
 * identity held in the agency's session.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.transactions.TransactionTypes

class MetaCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, MetaCommandExecutor.update(olapAgency)) {

    private var _cmdStr: String? = null

    /**
     * Computed once, at construction, from the command. It decides both the transaction type and
     * which version is written to the log.
     */
    private val isCreateCubeCmd: Boolean =
        command.action == CommandTypes.create && command.metadataType == MetadataTypes.Cube

    override fun getCmdName(): String = "HttpMetaCommandExecutor"

    override val command: MetadataCommandInfo
        get() = super.command as MetadataCommandInfo

    override fun isSupportSandbox(): Boolean = true

    override fun isSupportProfile(): Boolean = true

    override val transactionType: Int
        get() = if (isCreateCubeCmd) TransactionTypes.NoneTransaction.code else TransactionTypes.MetadataTransaction.code

    /**
     * Builds the command text on first use and caches it in _cmdStr, so later calls reuse the same
     * string.
     */
    override fun getCommandStr(): String = _cmdStr ?: this.command.toString().also { _cmdStr = it }

    override fun getAction(): String = "cube:updateMetadata"

    override fun executeCore(): String {
        val isDropCubeCmd =
            this.command.action == CommandTypes.drop && this.command.metadataType == MetadataTypes.Cube
        server.updateMetadata(
            command, this.session
        )
        // Cube drops and commands tied to a sandbox are never logged. Everything else is logged
        // only when the server has transaction logging enabled.
        if (this.currentServer.isTransactionLogEnabled && !isDropCubeCmd && !isAssociatedWithSandbox) {
            // Any other command is logged with the version of the transaction currently open on
            // the agency's session.
            if (isCreateCubeCmd)  // write metadata command to log with version 1
                this.currentServer.transactionLog.write(this.cubeName, 1L, traceId, command) else this.currentServer.transactionLog
                .write(
                    this.cubeName, this.olapAgency.session.transactionHandler.currentTransaction
                        .version, traceId, command
                )
        }

        //如果是沙盘命令，而且是drop命令，则清空session里的sandBoxIdentity属性
        if (this.session.sandBoxIdentity != null && this.command.metadataType == MetadataTypes.Sandbox && this.command.action == CommandTypes.drop) {
            this.olapAgency.session.sandBoxIdentity = null
        }
        return "true"
    }

    companion object {
        /**
         * Precondition: the agency's commandInfo must be a MetadataCommandInfo, or require throws
         * IllegalArgumentException. Example: a create-Cube command named "c1" on an agency whose
         * cubeName is "" yields a new agency with cube name "c1" and the same command, session,
         * request and response. Any other case returns the agency unchanged.
         */
        private fun update(olapAgency: OlapAgency): OlapAgency {
            val command = olapAgency.commandInfo
            require(command is MetadataCommandInfo)

            //创建cube时如果CubeName为空,用命令中的名称重新创建Agency
            val cubeName: String = olapAgency.cubeName
            if (cubeName.isEmpty() && command.metadataType === MetadataTypes.Cube
                && command.action === CommandTypes.create
            ) {
                return OlapAgency(
                    command.name, olapAgency.commandInfo, olapAgency.session, olapAgency.request,
                    olapAgency.response
                )
            }
            return olapAgency
        }
    }
}
