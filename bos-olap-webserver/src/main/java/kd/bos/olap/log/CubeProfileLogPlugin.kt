/*
 * Records per-cube profiling data into two sequence logs in a directory named after the cube: a
 * timing record for every written message, and the command payload only when it is non-empty.
 * start switches recording on and stop switches it off; the collecting hook also switches it off
 * after 24 hours. Each switch saves the start time, the enabled flag and the start and end command
 * ids to record.json, and init reads them back so the window outlives a restart. Readers flush the
 * chosen log under the plugin lock, then stream its records as JSON or CSV chart output or as
 * flows.
 */
package kd.bos.olap.log

import java.io.Closeable
import java.io.File
import java.io.OutputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicLong

import kd.bos.olap.performanceStatistics.ProfileEChartDataCsv
import kd.bos.olap.performanceStatistics.ProfileEChartDataJson
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.backup.sequenceLog.ISeqLogRecordReader
import kd.bos.olapServer2.backup.sequenceLog.ProfileCmdData
import kd.bos.olapServer2.backup.sequenceLog.ProfileLogData
import kd.bos.olapServer2.backup.sequenceLog.SeqLogger
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.plugins.CubeMessagePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow

class CubeProfileLogPlugin(logDirPath: String,
                           pluginContext: CubeWorkspacePluginContext,
                           parent: OlapProfileLogPlugin) : CubeMessagePlugin<ProfileLogElem>(pluginContext, parent), Closeable,  IProfileReader{
    override val cubeName = pluginContext.cubeName
    /**
     * Both loggers share this directory and differ only by the name strategy taken from the
     * parent.
     */
    private val commandPath = Paths.get(logDirPath, cubeName).toString()
    private val recordJson = Paths.get(logDirPath, cubeName, cubeProfilePluginStateFile).toFile()
    private var _startTime = 0L
    private var _isEnabled = false
    private var _startId = -1L
    private var _endId = Long.MAX_VALUE
    private val _timeStrategy = parent.profileLogNameStrategy
    /**
     * Built on first use, and the cube directory is made before it.
     */
    private val _timeLogger = lazy {
        createCubeLogDir()
        SeqLogger(commandPath, OlapProfileLogPlugin.PROFILE_LOG_MAX_NUMBER, OlapProfileLogPlugin.LOG_ZIP_FILE_COUNT, OlapProfileLogPlugin.LOG_FAULT_TOLERANCE, nameStrategy = _timeStrategy)
    }
    private val _cmdStrategy = parent.commandLogNameStrategy
    private val _cmdLogger = lazy {
        createCubeLogDir()
        SeqLogger(commandPath, OlapProfileLogPlugin.PROFILE_LOG_MAX_NUMBER, OlapProfileLogPlugin.LOG_ZIP_FILE_COUNT, OlapProfileLogPlugin.LOG_FAULT_TOLERANCE, nameStrategy = _cmdStrategy)
    }
    /**
     * Seeded from the last command id in the timing log, so the first read of it builds that
     * logger and its directory.
     */
    val commandId by lazy { AtomicLong(timeLogger.lastCommandId) }

    private fun createCubeLogDir() {
        // Only the first logger to be built has to make the directory; once either one exists, the
        // directory is already there.
        if (_timeLogger.isInitialized() || _cmdLogger.isInitialized()) {
            // already created
        } else {
            val commandLogDir = File(commandPath)
            if (!commandLogDir.exists())
                commandLogDir.mkdirs()
        }
    }

    private val timeLogger get() = _timeLogger.value
    private val cmdLogger get() = _cmdLogger.value

    override val enabled get() = _isEnabled

    companion object {
        const val cubeProfilePluginStateFile = "record.json"

        fun existsRecord(cubeLogDirPath: String): Boolean {
            val cubeProfileStateFile = Paths.get(cubeLogDirPath, cubeProfilePluginStateFile).toFile()
            return cubeProfileStateFile.exists()
        }

        /**
         * Reads the saved flag without building a plugin; a missing record file counts as
         * disabled.
         */
        fun isEnabled(cubeLogDirPath: String): Boolean {
            return if (existsRecord(cubeLogDirPath)) {
                val cubeProfileStateFile = Paths.get(cubeLogDirPath, cubeProfilePluginStateFile).toFile()
                val states = JsonHelper.mapper.readValue(cubeProfileStateFile, CubeProfilePluginState::class.java)
                states.enabled
            } else
                false
        }
    }

    init {
        if (recordJson.exists()) {
            val states = JsonHelper.mapper.readValue(recordJson, CubeProfilePluginState::class.java)
            _startId = states.startId
            _isEnabled = states.enabled
            // While recording runs the end id stays Long.MAX_VALUE, so a saved end id is restored
            // only when recording had been stopped.
            if (!_isEnabled) {
                _endId = states.endId
            }
            _startTime = states.startTime
        }
        // Runs on every collect and compares against the saved start time, so a restart does not
        // reset the 24-hour limit.
        context.collecting.plusAssign { _, _ ->
            // 超过24小时自动停止记录
            if(enabled && System.currentTimeMillis() - _startTime >= 24 * 60 * 60 * 1000L) {
                stop()
            }
        }
    }
    override val key get() = OlapProfileLogPlugin.pluginKey

    fun start() {
        // A second start while already enabled does nothing, which keeps the first start id and
        // start time.
        if (!enabled) {
            _startId = commandId.get()
            _endId = Long.MAX_VALUE
            _isEnabled = true
            _startTime = System.currentTimeMillis()
            writeCubePluginState()
        }
    }

    /**
     * Overwrites record.json with the four current values; start and stopLogger both call it after
     * they change state.
     */
    private fun writeCubePluginState() = JsonHelper.mapper.writeValue(recordJson, CubeProfilePluginState(_startTime, _isEnabled, _startId, _endId))

    fun stop() {
        if (enabled)
            stopLogger()
    }

    override fun writeCore(message: ProfileLogElem) {
        val cmdData = message.commandMsg.cmdData
        // Empty command payloads are skipped, but every message still gets a timing record under
        // the same id.
        if (cmdData.limit() > 0)
            cmdLogger.write(message.id, cmdData)
        timeLogger.write(message.id, message.profileMsg.cmdData)
    }

    override fun flushCore() {
        timeLogger.flush()
        cmdLogger.flush()
    }

    fun readProfile(commandId: Long, stream: OutputStream) {
        // -1 means recording was never started for this cube, so nothing is written to the stream.
        if(_startId == -1L)
            return

        val logger = timeLogger
        // Flushing under the plugin lock moves buffered records into the log before it is read.
        runWithLock {
            logger.flush()
        }
        runBlocking {
            // The later of the window start and the requested id is used: with startId 100,
            // commandId 50 reads from 101, and commandId 150 reads from 150.
            val maxStartId = maxOf(_startId + 1,commandId)
            ProfileEChartDataJson(logger.read(maxStartId, createMpsReader()), stream, _endId).fileOut()
        }
    }

    override suspend fun readCommandFlow(commandId: Long): Flow<ProfileCmdData> {
        val logger = cmdLogger
        runWithLock {
            logger.flush()
        }
        return logger.read(commandId, createCmdReader())
    }
    fun exportProfile(commandId: Long, stream: OutputStream) {
        val logger = timeLogger
        runWithLock {
            logger.flush()
        }
        runBlocking {
            // Same window as readProfile but written as CSV; there is no never-started check, so a
            // startId of -1 reads from max(0, commandId).
            val maxStartId = maxOf(_startId + 1,commandId)
            ProfileEChartDataCsv(logger.read(maxStartId, createMpsReader()), stream, _endId).fileOut()
        }
    }

    private fun createCmdReader(): ISeqLogRecordReader<ProfileCmdData> = SeqLogger.createReader(ProfileCmdData::class.java)
    private fun createMpsReader(): ISeqLogRecordReader<ProfileLogData> = SeqLogger.createReader(ProfileLogData::class.java)

    override fun closeCore() {
        if(_timeLogger.isInitialized()) {
            timeLogger.close()
            cmdLogger.close()
        }
    }

    fun clearOldLog(endTimeBefore: LocalDate) {
        timeLogger.clearOldLog(endTimeBefore)
        cmdLogger.clearOldLog(endTimeBefore)
    }

    private fun stopLogger() {
        _isEnabled = false
        // The current counter becomes the end id that later readers pass to the chart writers.
        _endId = commandId.get()
        writeCubePluginState()
    }

    override suspend fun readProfileFlow(startTime: LocalDateTime, endTime: LocalDateTime): Flow<ProfileLogData> {
        val logger = timeLogger
        runWithLock {
            logger.flush()
        }
        // Selects by time range, not by command id, so the start and end id window is not used
        // here.
        return logger.read(startTime, endTime, createMpsReader())
    }
}
