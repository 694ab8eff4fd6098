/*
 * Wraps an OLAP engine for a servlet web application. It reads servlet init parameters into a
 * config collection, prepares the database, conf and temp folders, builds a replication context
 * and starts the engine. It then registers log, trace, session and configured plugins on the
 * engine, plus two config-item function executors. Property initializers and the init block run in
 * declaration order, so configItems and _tempFolderPath exist before init needs them. close drains
 * sessions before stopping backup, crontab, engine and logging, and the companion holds one shared
 * current instance.
 */
package kd.bos.olap.server

import ch.qos.logback.classic.LoggerContext

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import javax.servlet.ServletContext

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.log.OlapProfileLogPlugin
import kd.bos.olap.log.OlapRollbackLogPlugin
import kd.bos.olap.log.OlapTransactionLogPlugin
import kd.bos.olap.logTrace.OlapTrace
import kd.bos.olap.performanceStatistics.OlapSessionContainer
import kd.bos.olap.schedule.BackupFlow
import kd.bos.olap.schedule.CrontabJobContainer
import kd.bos.olap.schedule.RefreshContextPlugin
import kd.bos.olap.server.executor.CloseCommandExecutor
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

import kotlin.concurrent.thread

import org.slf4j.ILoggerFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class HttpOlapServer(
    val context: ServletContext
) {
    /**
     * Filled from servlet init parameters before the init block runs, because it is declared above
     * it; everything in init reads from it.
     */
    val configItems: WebOlapConfigItemCollection = initParameters(context)

    val olapServer: OlapServer
    val olapProfile: OlapProfileLogPlugin
    val rollbackLog: OlapRollbackLogPlugin
    val sessionContainer: OlapSessionContainer
    val rootPath: String
    val securityManager: OlapSecurityManager
    val authSecurityManager: OlapAuthSecurityManager

    private val confPath: String
    val nextCommandId: AtomicLong

    val databasePath: String
    /**
     * Stays null unless the engine is not a none-node and CrontabJobContainer.create returns an
     * instance.
     */
    var crontabJob: CrontabJobContainer? = null

    /**
     * The running backup flow, or null when the interval was zero or negative or startup threw.
     */
    private var _flow: BackupFlow? = null

    val isTransactionLogEnabled: Boolean

    val transactionLog: OlapTransactionLogPlugin

    val olapTrace: OlapTrace

    val tempFolderPath: String
        get() {
            // Lazy double-checked setup: the blank test is repeated inside the lock on this so
            // that only the first caller computes and stores the folder.
            if (_tempFolderPath.isNullOrBlank()) {
                synchronized(this) {
                    if (_tempFolderPath.isNullOrBlank()) {
                        _tempFolderPath = getTempFolderAbsolutePath()
                    }
                }
            }
            return _tempFolderPath!!
        }

    /**
     * Declared above the init block on purpose: an initializer placed after init would reset to
     * null the path that init computes when the backup flow starts.
     */
    private var _tempFolderPath: String? = null

    /**
     * Needs confPath and securityManager already set, since it reads the conf folder and the proxy
     * token. In auto-master mode, a missing replication.xml or ruleList.json triggers the matching
     * OlapPaths getter; its return value is ignored.
     */
    private fun initReplicationContext(): ReplicationContext {
        val autoMasterNode = configItems.autoMasterNodeConfigItem.value
        if (autoMasterNode) {
            val replicationXmlFile = Paths.get(confPath, "replication.xml").toFile()
            if (!replicationXmlFile.exists()) {
                OlapPaths.current.getReplicationXmlFile()
            }
            val ruleListFile = Paths.get(confPath, "ruleList.json").toFile()
            if (!ruleListFile.exists()) {
                OlapPaths.current.getRuleListFile()
            }
        }
        val port = getWebPort(context)

        val token = securityManager.getAutoProxyToken()

        val result = ReplicationContext(port, rootPath, token, autoMasterNode)
        updateSensitiveConfigMd5(context, result)
        return result
    }

    /**
     * Each read calls startAutoBackup and may start a new flow, so init reads it only once. Any
     * exception is logged and gives null.
     */
    private val backupFlow: BackupFlow?
        get() {
            var backupFlow: BackupFlow? = null
            try {
                val interval = configItems.intervalConfigItem.value
                backupFlow = startAutoBackup(interval)
            } catch (e: Exception) {
                backupLogger.error("the auto backup schedule is not in run", e)
            }
            return backupFlow
        }

    /**
     * If no flow exists yet, one is started first. An interval of zero or less leaves _flow null,
     * so only the web.xml value is rewritten and no reschedule happens.
     */
    fun refreshSchedule(interval: Int) {
        if (_flow == null) {
            _flow = startAutoBackup(interval)
        }
        val xmlpath: String = Paths.get(confPath, "web.xml").toString()
        XmlTool.findByKeyAndUpdateValue(xmlpath, "interval", interval.toString())
        _flow?.refreshSchedule(interval)
    }

    fun closeSchedule(): Boolean {
        // No running flow counts as already closed.
        return if (_flow == null) {
            true
        } else _flow!!.closeSchedule()
    }

    val currentInterval: Int
        get() {
            // -1 marks that no backup flow is running.
            return if (_flow == null) {
                -1
            } else _flow!!.currentInterval
        }

    private fun initDatabasePath(): String {
        val dataBaseFolder: File = Paths.get(configItems.dataBasePath).toFile()
        // mkdir creates only the last folder level, and its result is not checked.
        if (!dataBaseFolder.exists()) {
            dataBaseFolder.mkdir()
        }
        println("Database path  : " + dataBaseFolder.path)
        return dataBaseFolder.path
    }

    /**
     * A blank setting falls back to a "tempdb" sibling of the database folder, for example
     * /data/olap/db gives /data/olap/tempdb. That absolute path is written back into the config
     * item, so later reads of the setting see it.
     */
    private fun getTempFolderAbsolutePath(): String {
        val configPath: String = configItems.tempFolderPathConfigItem.value
        val tempDb: File
        if (configPath.isBlank()) {
            val dbData = File(databasePath)
            val parent = dbData.parent
            val tempPath = Paths.get(parent, "tempdb")
            val absolutePath: String = tempPath.toAbsolutePath().toString()
            configItems.tempFolderPathConfigItem.update(absolutePath)
            tempDb = File(absolutePath)
        } else {
            tempDb = File(configPath)
        }
        if (!tempDb.exists()) {
            tempDb.mkdirs()
        }
        return tempDb.getAbsolutePath()
    }

    private fun startAutoBackup(interval: Int): BackupFlow? {
        var backupFlow: BackupFlow? = null
        // Only a positive interval starts a flow; 0 and negative values just log a warning and
        // return null.
        if (interval > 0) {
            val flow = BackupFlow(this.olapServer, this.databasePath, this.configItems, this.tempFolderPath)
            flow.execute()
            backupFlow = flow
            backupLogger.info("the auto backup is in run")
        } else {
            backupLogger.warn(
                "the auto backup is not in run, because the interval is :"
                        + interval + ", is less than 0"
            )
        }
        return backupFlow
    }

    /**
     * Returns -1 when gcTime is absent or not a number; for example "abc" logs a warning and
     * yields -1.
     */
    private fun getGcTime(context: ServletContext): Long {
        val time: String? = context.getInitParameter("gcTime")
        var result = -1L
        if (time != null) {
            try {
                result = time.toLong()
            } catch (ex: Exception) {
                backupLogger.warn("the gcTime is set error value in web.xml, set it to default: -1")
            }
        }
        return result
    }

    /**
     * Returns 0 when port is absent or not an integer.
     */
    private fun getWebPort(context: ServletContext): Int {
        val webPort: String? = context.getInitParameter("port")
        var result = 0
        if (webPort != null) {
            try {
                result = webPort.toInt()
            } catch (ex: Exception) {
                backupLogger.warn("the port is set error value in web.xml, set it to default: 0")
            }
        }
        return result
    }

    /**
     * Feeds values into the replication context in a fixed order: the major and minor version
     * bytes, then the dynamicCalc text if set, then the web port as UTF-8 text. The order matters
     * for the result, and a missing current version throws instead.
     */
    private fun updateSensitiveConfigMd5(
        context: ServletContext,
        replicationContext: ReplicationContext
    ) {
        val currentVersion: Version = Version.getCurrentVersion()
            ?: throw Res.getRuntimeException(Res.OlapRequestHandleException_2)

        replicationContext.update(currentVersion.majorVersion.toByte())
        replicationContext.update(currentVersion.minorVersion.toByte())
        if (context.getInitParameter("dynamicCalc") != null) {
            val isDynimicCalc = context.getInitParameter("dynamicCalc").toString()
            replicationContext.update(isDynimicCalc.toByteArray(Charsets.UTF_8))
        }
        val port = replicationContext.webPort.toString()
        replicationContext.update(port.toByteArray(Charsets.UTF_8))
    }

    private fun getTransactionLogEnabled(context: ServletContext): Boolean {
        val transactionLogEnabled = context.getInitParameter("TransactionLogEnabled")
        logger.info("TransactionLogEnabled: $transactionLogEnabled")
        // Only the exact, case-sensitive text "true" enables the log; a missing parameter gives
        // false.
        return "true" == transactionLogEnabled
    }

    private fun handledException() {
        // Adds a process-wide listener that logs every unhandled exception with its stack trace.
        UnhandledExceptionEventArgs.unhandledException += { _, e ->
            logger.error(
                e.exceptionObject.message,
                e.exceptionObject
            )
        }
    }

    private fun createServer(replicationContext: ReplicationContext): OlapServer {
        try {
            // The second argument is always true here, and gcTime comes straight from the servlet
            // parameters.
            val srv = OlapServer(
                this.databasePath,
                true,
                getGcTime(this.context),
                replicationContext
            )
            srv.start()
            return srv
        } catch (ex: Throwable) {
            System.err.println(ex)
            ex.printStackTrace()
            // Any failure to create or start the engine ends the JVM with status 1. The throw only
            // satisfies the return type.
            System.exit(1)
            throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
        }
    }

    fun close() {
        // Runs once: _isClosed is set only after every resource has been stopped.
        if (!_isClosed) {
            sessionContainer.cancelAll()
            // wait until every remaining session is only executing a close command
            var sessions = sessionContainer.currentSessions
            // Polls every 10 ms until no sessions remain or each remaining one is running a close
            // command.
            while (sessions.isNotEmpty() &&
                sessions.any { it.currentCommand !is CloseCommandExecutor }
            ) {
                Thread.sleep(10)
                sessions = sessionContainer.currentSessions
            }
            _flow?.close()
            crontabJob?.close()
            olapServer.close()
            val loggerFactory: ILoggerFactory = LoggerFactory.getILoggerFactory()
            // Logging is stopped only when the SLF4J factory is a logback LoggerContext; any other
            // backend is left running.
            val loggerContext: LoggerContext? = loggerFactory as? LoggerContext
            loggerContext?.stop()
            _isClosed = true
        }
    }

    private var _isClosed: Boolean = false

    companion object {

        private val logger: Logger = LoggerFactory.getLogger(HttpOlapServer::class.java)
        private val backupLogger: Logger = BackupFlow.logger

        private var _current: HttpOlapServer? = null

        var current: HttpOlapServer
            get() = _current!!
            set(value) {
                _current = value
            }

        private fun initParameters(context: ServletContext): WebOlapConfigItemCollection {
            val configItems = WebOlapConfigItemCollection()
            // Only keys known to the collection are looked up, and a missing parameter keeps that
            // item's default value.
            for ((keyName, configItem) in configItems.items) {
                val newValue = context.getInitParameter(keyName)
                newValue?.let {
                    if (keyName == "minRetainFiles" || keyName == "retainDays") {
                        backupLogger.info("$keyName is: $newValue")
                    }
                    configItem.update(newValue)
                }

            }
            return configItems
        }
    }

    /**
     * The order is required: confPath and the security manager feed the replication context, the
     * engine must exist before plugins attach to its context, and the backup flow needs both the
     * engine and the temp folder.
     */
    init {
        nextCommandId = AtomicLong()
        handledException()
        rootPath = configItems.rootPathConfigItem.value
        databasePath = initDatabasePath()
        confPath = Paths.get(rootPath, "conf").toString()
        securityManager = OlapSecurityManager(Paths.get(confPath, "shiro.ini").toString())
        authSecurityManager = OlapAuthSecurityManager()
        val replicationContext = initReplicationContext()
        olapServer = createServer(replicationContext)
        isTransactionLogEnabled = getTransactionLogEnabled(context)
        // The cast assumes the engine's plugin context is a workspace context; any other type
        // throws ClassCastException.
        val pluginContext: OlapWorkspacePluginContext = olapServer.plugins.context as OlapWorkspacePluginContext
        transactionLog = OlapTransactionLogPlugin(databasePath, pluginContext, olapServer)
        olapProfile = OlapProfileLogPlugin(rootPath, pluginContext, configItems)
        this.rollbackLog = OlapRollbackLogPlugin(databasePath, pluginContext)
        this.sessionContainer = OlapSessionContainer(pluginContext)
        olapServer.plugins.add(transactionLog)
        olapServer.plugins.add(olapProfile)
        olapServer.plugins.add(rollbackLog) //加载回滚日志的插件
        olapServer.plugins.add(RefreshContextPlugin(pluginContext, configItems)) //加载 refresh 插件 的插件
        olapServer.plugins.add(sessionContainer)
        olapTrace = OlapTrace(pluginContext)
        olapServer.plugins.add(olapTrace)
        // Configured plugins are added after the built-in ones, in the order the loader returns
        // them.
        for (plugin in PluginLoader().getPlugins(configItems.plugins, pluginContext, context)) {
            olapServer.plugins.add(plugin)
        }
        pluginContext.registerFunctionExecutor(
            WebOlapConfigItemCollection.GetConfigItemsFunctionExecutor(configItems.items)
        )
        pluginContext
            .registerFunctionExecutor(WebOlapConfigItemCollection.SetConfigItemFunctionExecutor(configItems.items))
        // Reading the backupFlow getter here is what starts automatic backup at startup.
        _flow = backupFlow
        if (!olapServer.isNoneNode) {
            crontabJob = CrontabJobContainer.create(confPath)
            if (crontabJob != null) {
                // The total-backup lock is set up on a background thread, so the constructor does
                // not wait for it.
                thread { replicationContext.initLockTotalBackup() }
            }
        }
    }
}
