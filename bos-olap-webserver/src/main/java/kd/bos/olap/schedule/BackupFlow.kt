/*
 * Backs up every cube of an OlapServer on a timer and prunes old backup files. refreshSchedule
 * replaces any pending job with one that runs backupAll on a single daemon thread. For each cube,
 * backupCube writes a file only when the cube's version differs from the one held in versions, and
 * cleanFiles then trims that cube's folder. The future and currentInterval are changed only under
 * the object's monitor.
 */
package kd.bos.olap.schedule

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.server.executor.BackupCommandExecutor
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession
import kd.bos.olapServer2.transactions.TransactionTypes

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 自动备份：每隔interval(单位timeUnit)把版本有变化的立方体备份到 <root>/backup/<cube>/，
 * 并按retainDays、minRetainFiles清理旧备份文件
 */
class BackupFlow(
    private val olapServer: OlapServer,
    databasePath: String,
    private val configItems: WebOlapConfigItemCollection,
    private val tempFolderPath: String
) : Closeable {

    // 与DbManageService.getCubeBackupPath同一目录
    private val backupPath: File = File(Paths.get(databasePath).parent.toString(), "backup")
    /**
     * Last backed-up version for each cube name; it is built over backupPath in init, so that
     * folder is created first.
     */
    private val versions: VersionFileContainer
    /**
     * One thread means a backup run and the next one never overlap; as a daemon it doesn't keep
     * the JVM alive.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "olap-auto-backup").also { it.isDaemon = true }
    }
    private var future: ScheduledFuture<*>? = null

    /**
     * -1 while no job is scheduled, otherwise the interval of the current job in the configured
     * time unit.
     */
    var currentInterval: Int = -1
        private set

    init {
        backupPath.mkdirs()
        versions = VersionFileContainer(backupPath.path)
        versions.load()
    }

    fun execute() {
        refreshSchedule(configItems.intervalConfigItem.value)
    }

    @Synchronized
    fun refreshSchedule(interval: Int) {
        // cancel(false) lets a backup that is already running finish. State is reset first, so an
        // unknown unit name, which makes TimeUnit.valueOf throw, leaves backup off; a blank name
        // means hours and e.g. "minutes" becomes MINUTES.
        future?.cancel(false)
        future = null
        currentInterval = -1
        if (interval > 0) {
            val timeUnit = configItems.timeUnitConfigItem.value.trim()
            val unit = if (timeUnit.isEmpty()) TimeUnit.HOURS else TimeUnit.valueOf(timeUnit.uppercase())
            // Initial delay 0 runs a backup at once; with fixed delay each later run starts
            // interval units after the previous run ends.
            future = executor.scheduleWithFixedDelay({ backupAll() }, 0, interval.toLong(), unit)
            currentInterval = interval
            logger.info("the auto backup runs every $interval $unit")
        }
    }

    @Synchronized
    fun closeSchedule(): Boolean {
        future?.cancel(false)
        future = null
        currentInterval = -1
        logger.info("the auto backup is closed")
        return true
    }

    private fun backupAll() {
        // The per-cube catch keeps one failed cube from stopping the rest and keeps any exception
        // out of the executor, where it would cancel all later runs.
        for (cubeName in olapServer.cubes.toList()) {
            try {
                val cubeFolder = File(backupPath, cubeName)
                backupCube(cubeName, cubeFolder)
                cleanFiles(cubeFolder)
            } catch (ex: Throwable) {
                logger.error("auto backup of cube $cubeName failed", ex)
            }
        }
    }

    private fun backupCube(cubeName: String, cubeFolder: File) {
        // The read-only transaction fixes the version that is both compared and backed up; the
        // outer finally commits it on every path, the early return included.
        val transaction = olapServer.beginTransaction(cubeName, TransactionTypes.ReadOnlyTransaction)
        try {
            val version = transaction.version.toString()
            if (versions.get(cubeName) == version) {
                return
            }
            olapServer.checkExecuteByFreeSpace()
            cubeFolder.mkdirs()
            // Writing to a temp file and then moving it keeps a failed backup from replacing the
            // existing file.
            val tempFile = File.createTempFile("backup-$cubeName", ".tmp", File(tempFolderPath))
            try {
                FileOutputStream(tempFile).use {
                    olapServer.backup(BackupCommandInfo(DirectFile()), OlapSession(cubeName, null, transaction), it)
                }
                val target = File(cubeFolder, BackupCommandExecutor.getFileName(cubeName))
                Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                // Recorded only after the move, so a cube whose backup failed is tried again on
                // the next run.
                versions.put(cubeName, version)
                logger.info("cube $cubeName(version $version) is backed up to $target")
            } finally {
                // Finds nothing after a successful move; after a failure it removes the partial
                // file.
                tempFile.delete()
            }
        } finally {
            transaction.commit()
        }
    }

    /**
     * 保留最新的minRetainFiles个文件，其余早于retainDays天的文件删除
     */
    private fun cleanFiles(cubeFolder: File) {
        val files = cubeFolder.listFiles { file -> file.isFile } ?: return
        // Example: retainDays 7, minRetainFiles 3 and ten files: the three newest stay, and of the
        // other seven only those modified more than seven days ago are deleted.
        val deadline = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(configItems.retainDays.toLong())
        files.sortedByDescending { it.lastModified() }
            .drop(configItems.minRetainFiles)
            .filter { it.lastModified() < deadline }
            .forEach {
                if (it.delete()) {
                    logger.info("the backup file $it is deleted")
                }
            }
    }

    override fun close() {
        // shutdown stops later periodic runs but lets a running backup finish; the wait is capped
        // at one minute.
        executor.shutdown()
        executor.awaitTermination(1, TimeUnit.MINUTES)
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(BackupFlow::class.java)
    }
}
