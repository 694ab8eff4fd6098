/*
 * Keeps per-cube performance profile logs for an OLAP server: each recorded command becomes a pair
 * of sequence-log messages, one holding the command text and one holding its statistics, and both
 * are handed to a per-cube plugin stored under rootPath/olaplogs/profile/<cube>. The same plugins,
 * or a standalone TopProfileReader when none is loaded, serve single-command views, top-N reports
 * and CSV exports. The read paths run their coroutine closures inside runBlocking, so callers
 * block until the output stream has been written. A cleanup hooked to the workspace's collecting
 * event deletes aged log files and removes empty directories of cubes that are no longer on the
 * server.
 */
package kd.bos.olap.log

import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.time.LocalDate
import java.time.LocalDateTime
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.performanceStatistics.TopProfileEChartData
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olapServer2.backup.sequenceLog.LogMessage
import kd.bos.olapServer2.backup.sequenceLog.ProfileCmdData
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.backup.sequenceLog.SeqLogNameStrategy
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.performanceStatistics.ICommandStatistics
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapMessagePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OlapProfileLogPlugin(internal val rootPath: String, pluginContext: OlapWorkspacePluginContext, private val configItems: WebOlapConfigItemCollection) :
    OlapMessagePlugin<ProfileLogElem, CubeProfileLogPlugin>(pluginContext)
{
    companion object{

        const val OLAP_LOG_DIR_NAME = "olaplogs"
        const val PROFILE_LOG_DIR_NAME = "profile"

        const val COMMAND_LOG_PREFIX = "cmd"
        const val PROFILE_LOG_PREFIX = "mps"

        const val PROFILE_LOG_MAX_NUMBER = 2000L

        const val LOG_ZIP_FILE_COUNT = 10

        const val LOG_FAULT_TOLERANCE = 20

        private val log: Logger = LoggerFactory.getLogger(OlapProfileLogPlugin::class.java)

        val pluginKey: Class<OlapProfileLogPlugin> = OlapProfileLogPlugin::class.java

        /**
         * Folds the characters with multiplier 31 in unsigned 64-bit arithmetic, wrapping on
         * overflow, and prints the result in base 36; for example "ab" gives 31*97+98 = 3105,
         * which is "2e9", and an empty string gives "0".
         */
        private fun String.getHashcodeString(): String{
            val h = this.fold(0uL){h, ch -> 31uL * h + ch.code.toUInt() }
            return h.toString(36)
        }

        private const val separator = ","
        private val separatorByte: Byte = separator.toByteArray()[0]

        /**
         * Scans up to capacity rather than limit and uses absolute reads, so the buffer position
         * is left unchanged; returns -1 when there is no comma.
         */
        private fun ByteBuffer.findSeparatorPosition(): Int{
            for (i in 0 until this.capacity()) {
                if (this.get(i) == separatorByte) {
                    return i
                }
            }
            return -1
        }

        /**
         * Hashes only the bytes after the first comma, reading them as longs. With a comma at 3
         * and a limit of 30, i takes the values 12, 20 and 28, so longs are read at 4, 12 and 20.
         * With no comma, s is -1 and reading starts at 0. The signed fold wraps, and the result is
         * reinterpreted as unsigned so the base-36 text carries no minus sign.
         */
        private fun ByteBuffer.getHashcodeString(): String{
            val s = findSeparatorPosition()

            val h = (s + 1 + 8 until this.limit())
                .step(8)
                .fold(0L) { h: Long, i: Int -> 31 * h + this.getLong(i - 8) }

            return h.toULong().toString(36)
        }
    }

    /**
     * The prefixes separate command files from statistics files in the same cube directory, and
     * deleteProfileLog checks both of them.
     */
    val commandLogNameStrategy: SeqLogNameStrategy = SeqLogger.createStrategy(ProfileCmdData::class.java, COMMAND_LOG_PREFIX)
    val profileLogNameStrategy: SeqLogNameStrategy = SeqLogger.createStrategy(ProfileLogData::class.java, PROFILE_LOG_PREFIX)

    /**
     * The first cleanup is due at 02:19 tomorrow. Later deadlines are moved forward one day at a
     * time.
     */
    private var nextCleanLogTime = LocalDate.now().plusDays(1).atStartOfDay().plusHours(2).plusMinutes(19)

    init{
        // Each collecting event past the deadline runs one cleanup and pushes the deadline back by
        // one day only. After several idle days, successive events therefore keep cleaning until
        // the deadline passes the current time again.
        context.collecting += { _, _ ->
            val now = LocalDateTime.now()
            if (now.isAfter(nextCleanLogTime)){
                cleanLog()
                nextCleanLogTime = nextCleanLogTime.plusDays(1)
            }
        }
    }

    /**
     * Read on every access, so a change to the config item applies to the next caller.
     */
    val slowQueryTime: Int
        get() = configItems.slowQueryTimeConfigItem.value

    override val cubePluginKey: Class<OlapProfileLogPlugin>
        get() = pluginKey

    override fun onError(ex: Throwable) {
        log.error("Failed to write profile.", ex)
    }

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeProfileLogPlugin {
        val profileLogPath = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME)
        return CubeProfileLogPlugin(profileLogPath.toString(), context, this)
    }

    /**
     * Slow commands are written whenever a cube plugin can be obtained. Other commands are written
     * only while that plugin is enabled. Each plugin's counter gives its cube its own sequence of
     * command ids.
     */
    fun write(cubeName: String, commandType: String, command: Any?, ctx: ICommandStatistics, isSlowCommand: Boolean = false, traceId: Long?){
        val cubePlugin = when{
            isSlowCommand -> getOrCreateCubePlugin(cubeName)
            else -> getOrCreateCubePlugin(cubeName)?.takeIf { it.enabled }
        }
        if (cubePlugin != null){
            write(commandType, cubePlugin.commandId.incrementAndGet(), command, ctx, cubePlugin, traceId)
        }
    }

    /**
     * Returns an already loaded plugin. Otherwise it creates one only when the cube's record on
     * disk marks recording as enabled, so stopping a cube that was never recorded creates nothing.
     */
    private fun tryGetCubePluginWithStartRecord(cubeName: String): CubeProfileLogPlugin?{
        return tryGetCubePluginWithoutLazyLoad(cubeName)
            ?: if (CubeProfileLogPlugin.isEnabled(Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString())){
                getOrCreateCubePlugin(cubeName)
            }
            else{
                null
            }
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun write(commandType: String, commandId: Long, command: Any?, ctx: ICommandStatistics, cubePlugin: CubeProfileLogPlugin, traceId: Long?){
        // The hash computed here lets identical command texts be matched across log entries. A
        // null command gets an empty hash, and any type not listed throws.
        val commandMsg = LogMessage()
        val cmdMd5Hashcode = when (command){
            null -> {
                commandMsg.setCommand(commandId, null as CommandInfo?)
                ""
            }
            is String -> {
                commandMsg.setCommand(commandId, command)
                command.getHashcodeString()
            }
            is AbstractCommandExecutor -> {
                val commandStr = command.getCommandStr()
                commandMsg.setCommand(commandId, commandStr)
                commandStr.getHashcodeString()
            }
            is CommandInfo -> {
                commandMsg.setCommand(commandId, command)
                // For CommandInfo the hash comes from the serialized bytes after the first comma,
                // not from a string.
                commandMsg.cmdData.getHashcodeString()
            }
            else -> throw RuntimeException("not support. ${command.javaClass}")
        }

        val profileMsg = LogMessage()
        // The statistics message and the command message share commandId, which is how a profile
        // entry is joined back to its command.
        profileMsg.setCommand(commandId, OlapProfileLogPluginWriteClosure(ctx, traceId, commandType, cmdMd5Hashcode))

        val msg = ProfileLogElem(commandId, commandMsg, profileMsg)
        cubePlugin.write(msg)
    }

    /**
     * Start may create the plugin, while stop goes through tryGetCubePluginWithStartRecord so it
     * does not.
     */
    fun start(cubeName: String){
        getOrCreateCubePlugin(cubeName)?.start()
    }

    fun stop(cubeName: String){
        tryGetCubePluginWithStartRecord(cubeName)?.stop()
    }

    fun isEnabledRecord(cubeName: String): Boolean{
        return CubeProfileLogPlugin.isEnabled(Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString())
    }

    fun readProfile(cubeName: String, commandId: Long, stream: OutputStream){
        // A plugin is created only for cubes whose record already exists, so reading an unknown
        // cube writes nothing to the stream.
        if (CubeProfileLogPlugin.existsRecord(Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString())){
            getOrCreateCubePlugin(cubeName)?.readProfile(commandId, stream)
        }
    }

    fun readProfileCommand(cubeName: String, commandId: Long, stream: OutputStream){
        // When no plugin is loaded, the fallback reader uses the command-log naming strategy
        // because this method reads command text rather than statistics.
        val reader = tryGetCubePluginWithoutLazyLoad(cubeName)
            ?: TopProfileReader(cubeName, commandLogNameStrategy, Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString())
        readCommand(reader, commandId, stream)
    }

    private fun readCommand(reader: IProfileReader, commandId: Long, stream: OutputStream){
        runBlocking(block = OlapProfileLogPluginReadCommandClosure(reader, commandId, stream))
    }

    fun exportProfile(cubeName: String, commandId: Long, stream: OutputStream){
        getOrCreateCubePlugin(cubeName)?.exportProfile(commandId, stream)
    }

    fun readTopProfile(cubeName: String, top: Int, startTime: LocalDateTime, endTime: LocalDateTime, outputStream: OutputStream){
        // Without the cube's profile directory the method returns and the stream stays untouched.
        if(!isExistsCubeProfileDir(cubeName)) return
        val reader = tryGetCubePluginWithoutLazyLoad(cubeName)
            ?: TopProfileReader(cubeName, profileLogNameStrategy, Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString())
        val fileOutput = TopProfileEChartData(outputStream, top)
        runBlocking(block = OlapProfileLogPluginReadTopProfileClosure(fileOutput, reader, startTime, endTime, cubeName))
    }

    private fun isExistsCubeProfileDir(cubeName: String): Boolean{
        val cubeProfileLogPath = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toFile()
        return cubeProfileLogPath.exists()
    }

    fun readOlapTopProfile(top: Int, startTime: LocalDateTime, endTime: LocalDateTime, outputStream: OutputStream){
        val fileOutput = TopProfileEChartData(outputStream, top)
        // buffer lets readers for the next cubes be produced while earlier ones are still being
        // collected. fileOut runs only after every cube has been added to the shared top-N output.
        runBlocking {
            getCubePlugins()
                .buffer()
                .collect(ReadOlapTopProfileCollector(fileOutput, startTime, endTime))
            fileOutput.fileOut()
        }
    }

    private fun getCubePlugins(): Flow<IProfileReader>{
        // The token is taken before the flow starts and passed to the closure that emits the
        // readers.
        val continueToken = CancellableToken.continueToken
        // 获取所有日志目录
        val logDir = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME).toFile()
        // A cube is read only if it is both on the server and has a log directory, so directories
        // left by removed cubes are skipped. An unreadable directory counts as an empty set.
        val existCubes = logDir.listFiles()?.map { it.name }?.toSet() ?: setOf()
        val allCubes = HttpOlapServer.current.olapServer.cubes.toMutableSet()
        allCubes.retainAll(existCubes)

        return flow(OlapProfileLogPluginGetCubePluginsClosure(allCubes, continueToken, this))
    }

    /**
     * Unlike readTopProfile there is no directory check here, and the fallback reader is built
     * either way.
     */
    fun exportTopProfile(cubeName: String, top: Int, startTime: LocalDateTime, endTime: LocalDateTime, outputStream: OutputStream){
        val reader = tryGetCubePluginWithoutLazyLoad(cubeName)
            ?: TopProfileReader(cubeName, profileLogNameStrategy, Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME, cubeName).toString())
        val fileOutput = TopProfileEChartData(outputStream, top)
        runBlocking(block = OlapProfileLogPluginExportTopProfileClosure(fileOutput, reader, startTime, endTime, cubeName))
    }

    fun exportOlapTopProfile(top: Int, startTime: LocalDateTime, endTime: LocalDateTime, outputStream: OutputStream){
        val fileOutput = TopProfileEChartData(outputStream, top)
        runBlocking {
            getCubePlugins()
                .buffer()
                .collect(ExportOlapTopProfileCollector(fileOutput, startTime, endTime))
            fileOutput.fileOutOlapCsv()
        }
    }

    private fun cleanLog(){
        val logDir = Paths.get(rootPath, OLAP_LOG_DIR_NAME, PROFILE_LOG_DIR_NAME).toFile()
        if (logDir.exists()){
            // The cutoff is today minus the configured number of days; with a setting of 7, each
            // file name is checked against the date seven days ago.
            val maxHistoryDay = LocalDate.now().minusDays(configItems.maxPerformanceLogHistory.toLong())
            val cubes = HttpOlapServer.current.olapServer.cubes.toSet()
            deleteProfileLog(logDir, cubes, maxHistoryDay)
        }
    }

    /**
     * Runs the same deletion with a caller-supplied directory, cube set and cutoff instead of the
     * server's current values.
     */
    internal fun cleanProfileLog(logDir: File, cubes: Set<String>, maxHistoryDay: LocalDate) =
        deleteProfileLog(logDir, cubes, maxHistoryDay)

    private fun deleteProfileLog(logDir: File, cubes: Set<String>, maxHistoryDay: LocalDate){
        logDir.listFiles()?.forEach { cubeDir ->
            if (cubeDir.isDirectory){
                val cmdFiles = cubeDir.listFiles()
                // A directory holding only record.json is treated as having no logs.
                if (cmdFiles != null && !(cmdFiles.isEmpty() || cmdFiles.size == 1 && cmdFiles[0].name == "record.json")){
                    val cubeName = cubeDir.name
                    // A loaded plugin removes its own old files. Otherwise, files that either
                    // prefix's naming rule flags as older than the cutoff are deleted directly.
                    val cubeProfileLogPlugin = tryGetCubePlugin(cubeName)
                    if (cubeProfileLogPlugin != null){
                        cubeProfileLogPlugin.clearOldLog(maxHistoryDay)
                    }
                    else{
                        cmdFiles?.filter { log: File ->
                            val fileName = log.name
                            SeqLogNameStrategy.getRemoveFileFlag(fileName, COMMAND_LOG_PREFIX, maxHistoryDay)
                                    || SeqLogNameStrategy.getRemoveFileFlag(fileName, PROFILE_LOG_PREFIX, maxHistoryDay)
                        }?.forEach {
                            it.delete()
                        }
                    }
                }
                else{
                    // 没有日志记录且不在 cube 列表中, 则删除 cube 目录
                    if (!cubes.contains(cubeDir.name)){
                        cubeDir.deleteRecursively()
                    }
                }
            }
        }
    }



}
