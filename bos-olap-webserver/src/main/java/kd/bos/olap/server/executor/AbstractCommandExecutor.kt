/*
 * Base class for command executors: the constructor copies a sandbox identity onto the session,
 * and execute() pushes statistics, cancellation or timeout, and temp-folder contexts onto
 * OlapContext. It then runs executeBefore, the subclass's executeCore inside transactionDeal, and
 * executeAfter for profile, trace and info logging. Contexts are popped in reverse order, failures
 * are trace-logged and rethrown, and close() always runs last. Subclasses tune this path through
 * overridable flags: timeout, cancel, profile, sandbox support and transactionType.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import kd.bos.olap.logTrace.CommandLog
import kd.bos.olap.logTrace.OlapTrace
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ExceptionInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.performanceStatistics.ICommandStatistics
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.storages.plugins.CommandExtendContext
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionTypes

import org.slf4j.LoggerFactory

abstract class AbstractCommandExecutor(val currentServer: HttpOlapServer, protected val olapAgency: OlapAgency) : IOlapExecutor<String> {

    /**
     * Kotlin runs this block in declaration order, before the property initializers below, so the
     * session already carries any sandbox identity when later getters read it.
     */
    init {
        updateSandBoxIdentity(olapAgency)
    }

    protected val server: OlapServer = currentServer.olapServer
    protected val olapTrace: OlapTrace = currentServer.olapTrace
    /**
     * Each executor takes the next value of the server-wide counter; executeAfter logs it when no
     * positive transaction version is available.
     */
    val commandId = currentServer.nextCommandId.incrementAndGet()
    val cubeName = olapAgency.cubeName
    protected open val command: CommandInfo? = olapAgency.commandInfo
    private val startDate = Date()
    val commandStatistics: ICommandStatistics = StandardCommandStatistics.createCommandStatistics()
    private var _cancelToken: ICancellable? = null
    val cancelToken get() = _cancelToken
    protected open fun getCmdName(): String? = this::class.java.simpleName

    private var _session: OlapSession? = null
    /**
     * Built on first access and then cached. Outside a sandbox, the current transaction's type
     * must satisfy transactionType according to TransactionTypes.match, or this throws. Inside a
     * sandbox that check is skipped.
     */
    protected val session: OlapSession
        get() {
            if (_session == null) {
                val current: ITransaction? = olapAgency.session.transactionHandler.tryGetCurrentTransaction()
                if (sandBoxIdentity == null) {
                    if (!TransactionTypes.match(transactionType, current?.type)) {
                        throw RuntimeException("Executing this command needs to be at least in transaction ${TransactionTypes.lowerLevel(transactionType).name}, and is currently in transaction ${current?.type}")
                    }
                }
                _session = OlapSession(cubeName, sandBoxIdentity, current)
            }
            return _session!!
        }

    /**
     * A numeric "traceId" property wins. Otherwise the text before the first comma of "traceInfo"
     * is used, so "123,456" gives 123. A missing context, empty properties, no comma or
     * non-numeric text give null.
     */
    protected val traceId: Long?
        get() {
            val extProperties = OlapContext.tryGetContext(CommandExtendContext::class.java)?.extProperties
            if (extProperties.isNullOrEmpty()) {
                return null
            }
            val traceId = extProperties["traceId"]
            if (!traceId.isNullOrEmpty()) {
                return traceId.toLongOrNull()
            }
            val traceInfo = extProperties["traceInfo"] ?: return null
            if (traceInfo.isEmpty()) {
                return null
            }
            val index = traceInfo.indexOfFirst { it == ',' }
            if (index == -1) {
                return null
            }
            val spanIdStr = traceInfo.substring(0, index)
            return spanIdStr.toLongOrNull()
        }

    val executeTime: Long
        get() {
            return Date().time - startDate.time
        }

    /**
     * Elapsed milliseconds divided by 1000, so 2500 ms gives 2.5.
     */
    private val executeSecondsTime: Float
        get() {
            return (Date().time - startDate.time) / 1000f
        }

    /**
     * For example "Cmd#cube[sb1]" inside a sandbox, or "Cmd#cube" outside one.
     */
    private val logPrefix: String
        get() {
            return if (isAssociatedWithSandbox) {
                "${getCmdName()}#$cubeName[$sandBoxIdentity]"
            } else {
                "${getCmdName()}#$cubeName"
            }
        }

    protected open fun isSupportSandbox() = false

    abstract fun getAction(): String

    abstract fun getCommandStr(): String

    protected val sandBoxIdentity: String?
        get() = olapAgency.session.sandBoxIdentity

    protected val isAssociatedWithSandbox: Boolean
        get() = sandBoxIdentity != null

    protected open val isSupportedTimeout = false

    protected open fun isSupportedCancel() = false

    protected open fun isSupportProfile() = false

    /**
     * A subclass overrides this with a transaction code; the default needs no transaction and
     * makes transactionDeal run the work directly.
     */
    protected open val transactionType = TransactionTypes.NoneTransaction.code

    override fun execute(): String {
        try {
            try {
                val contexts = ArrayList<Any?>()

                contexts.add(commandStatistics)
                // Timeout takes precedence: when both flags are true, only the timeout branch
                // runs. Each branch pushes the token itself followed by its derived token.
                if (isSupportedTimeout) {
                    val ct = getCancellable()
                    contexts.add(ct)
                    contexts.add(with(CancellableToken) { ct.withTimeout() })
                } else if (isSupportedCancel()) {
                    val ct = getCancellable()
                    contexts.add(ct)
                    contexts.add(CancellableToken.toContinueToken(ct))
                }
                // The folder is rebuilt from tempFolderPath on every access rather than captured
                // once.
                contexts.add(object : ITempFolder {
                    override val tempFolder: File
                        get() = File(currentServer.tempFolderPath)
                })

                try {
                    // Pushing happens inside the try, so the finally below pops every context in
                    // the reverse of push order even when executeCore fails.
                    contexts.forEach { context -> OlapContext.push(context) }
                    executeBefore()
                    val rs = transactionDeal {
                        executeCore()
                    }
                    executeAfter()
                    return rs
                } finally {
                    for (i in contexts.indices.reversed()) {
                        val context: Any? = contexts[i]
                        OlapContext.pop<Any>(context)
                    }
                }
            } catch (ex: Throwable) {
                // Logging comes first, then the original throwable is rethrown unchanged; the
                // outer finally still calls close().
                executeException(ex)
                throw ex
            }
        } finally {
            close()
        }
    }

    protected abstract fun executeCore(): String

    protected open fun close() {
        // 命令执行完成，清理当前executor
        olapAgency.session.currentCommand = null
    }

    /**
     * A free-space check comes first. A sandbox-bound command is only allowed when
     * isSupportSandbox() is true, and then it is asserted as "cube:query" whatever getAction()
     * returns. Registering this executor as the session's current command is undone by close().
     */
    protected fun executeBefore() {
        currentServer.olapServer.checkExecuteByFreeSpace()
        val action = if (isAssociatedWithSandbox) {
            when (isSupportSandbox()) {
                true -> "cube:query"
                else -> throw RuntimeException(Res.stringFormat(Res.HttpCommandExecutorException_10, this.getAction()))
            }
        } else {
            this.getAction()
        }
        olapAgency.session.assertAction(action)
        // set current executor of session
        olapAgency.session.currentCommand = this
    }

    protected fun executeAfter() {
        writeProfileLog()

        putTraceLog(null)
        if (log.isInfoEnabled) {
            // A sandbox always yields -1. Otherwise the version of the current transaction, if
            // any, is used, and the log line ends with the version when it is positive, else with
            // commandId.
            val transVersion = if (isAssociatedWithSandbox) {
                -1L
            } else {
                val transaction = olapAgency.session.transactionHandler.tryGetCurrentTransaction()
                transaction?.version ?: -1L
            }
            if (transVersion > 0) {
                log.info("$logPrefix#$transVersion")
            } else {
                log.info("$logPrefix#$commandId")
            }
        }
    }

    /**
     * Sandbox commands and commands needing no transaction bypass all handling. A metadata command
     * first commits any pending transaction. The commit-or-rollback wrapper applies only under
     * autoCommit or for read-only or metadata transactions; in other cases the transaction stays
     * open after execute.
     */
    private fun <R> transactionDeal(execute: () -> R): R {
        if (isAssociatedWithSandbox || TransactionTypes.match(transactionType, TransactionTypes.NoneTransaction)) {
            return execute()
        }

        val txnHandler = olapAgency.session.transactionHandler

        if (transactionType == TransactionTypes.MetadataTransaction.code) {
            txnHandler.tryCommit()
        }

        val txnInfo = txnHandler.tryBegin(currentServer, transactionType, cubeName)

        return if (olapAgency.session.autoCommit || txnInfo.type == TransactionTypes.ReadOnlyTransaction || txnInfo.type == TransactionTypes.MetadataTransaction) {
            try {
                val rs = execute()
                txnHandler.commit()
                rs
            } catch (ex: Exception) {
                // If rollback itself fails, its exception is thrown with the original attached as
                // suppressed. Only Exception is caught, so an Error skips the rollback.
                try {
                    txnHandler.rollback()
                } catch (ex2: Exception) {
                    ex2.addSuppressed(ex)
                    throw ex2
                }
                throw ex
            }
        } else {
            execute()
        }
    }

    /**
     * The token is kept in _cancelToken so that cancelToken exposes it while the command runs.
     */
    private fun getCancellable(): ICancellable {
        val ct = CancellableToken.createCancellable()
        _cancelToken = ct
        return ct
    }

    /**
     * The end state is always reported, with nanoseconds elapsed since the statistics began. A
     * profile entry is written only when isSupportProfile() is true, flagged as slow when the
     * elapsed seconds exceed slowQueryTime. When there is no CommandInfo, the executor itself is
     * recorded.
     */
    private fun writeProfileLog() {
        commandStatistics.reportState(
            StandardCommandStatistics.end,
            System.nanoTime() - commandStatistics.beginNanoTime
        )
        if (isSupportProfile()) {
            val exeTime = executeSecondsTime
            val isSlowCommand = exeTime > currentServer.olapProfile.slowQueryTime
            val cmd = command ?: this
            currentServer.olapProfile.write(
                cubeName,
                getAction(),
                cmd,
                commandStatistics,
                isSlowCommand,
                traceId
            )
        }
    }

    private fun executeException(ex: Throwable) {
        putTraceLog(ex)
        log.error("$logPrefix#$commandId#${getCommandStr()}", ex)
    }

    /**
     * This writes only for a non-empty cube name with tracing enabled. Status is rtnValue on
     * success or the JSON form of ExceptionInfo on failure, and the timestamp is formatted from
     * startDate.
     */
    private fun putTraceLog(ex: Throwable?) {
        if (cubeName.isNotEmpty() && olapTrace.isEnabled(cubeName)) {
            val exeTime = executeSecondsTime
            val status = if (ex == null) {
                rtnValue
            } else {
                getExceptionString(ex)
            }
            val currDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startDate)
            val log = CommandLog(cubeName, currDate, exeTime, status).also { it.commandStr = getCommandStr() }

            olapTrace.putLog(log)
        }
    }

    private fun getExceptionString(exception: Throwable): String {
        val mapper = JsonHelper.mapper
        val exInfo = ExceptionInfo(exception)
        return mapper.writeValueAsString(exInfo)
    }

    /**
     * An existing non-empty identity is kept. Otherwise a metadata command creating a Sandbox uses
     * its own name, and failing that a non-empty "sandBoxIdentity" request property is used.
     */
    private fun updateSandBoxIdentity(olapAgency: OlapAgency) {
        val sbId = olapAgency.session.sandBoxIdentity
        if (!(sbId.isNullOrEmpty())) {
            return
        }
        val cmd = olapAgency.commandInfo
        if (cmd is MetadataCommandInfo && cmd.metadataType == MetadataTypes.Sandbox && cmd.action == CommandTypes.create) {
            olapAgency.session.sandBoxIdentity = cmd.name
            return
        }
        val sandBoxIdProperty = olapAgency.request.getProperty("sandBoxIdentity")
        if (sandBoxIdProperty.isNotEmpty()) {
            olapAgency.session.sandBoxIdentity = sandBoxIdProperty
        }
    }

    companion object {
        /**
         * This status string is recorded in trace logs for a command that completed without an
         * exception.
         */
        const val rtnValue = "true"

        private val log = LoggerFactory.getLogger("ServerLog")
    }
}
