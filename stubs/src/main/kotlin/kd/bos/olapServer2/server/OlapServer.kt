// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.server

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Timer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.read
import kotlin.concurrent.scheduleAtFixedRate
import kotlin.concurrent.write
import kd.bos.olapServer2.backup.RedoTraceInfo
import kd.bos.olapServer2.backup.RedoTraceIterableWrapper
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.function.FunctionDefine
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.monitorReports.HealthReports
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem.StandardCommandStatisticsItems
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugins
import kd.bos.olapServer2.transactions.ITransaction
import kd.bos.olapServer2.transactions.TransactionTypes
import org.slf4j.LoggerFactory

/**
 * The engine (plain model): cubes kept in memory, each saved as one JSON file in <databasePath>/<cube>/.
 * [loadCubes]: [start] loads the cubes saved there. [gcTime]: seconds between garbage collections the
 * server asks for (none when not positive).
 */
class OlapServer(
    val databasePath: String,
    private val loadCubes: Boolean,
    private val gcTime: Long,
    private val replicationContext: ReplicationContext
) {
    private val cubeMap = ConcurrentHashMap<String, Cube>()
    private val pluginContext = OlapWorkspacePluginContext(this)
    private val nextLsn = AtomicLong()
    private var timer: Timer? = null
    private val builtInFunctions: Map<String, PluginFunctionExecutor> =
        listOf<PluginFunctionExecutor>(MetadataNamesFunction()).associateBy { it.name }

    val plugins: OlapWorkspacePlugins
        get() = pluginContext.plugins

    val healthReports = HealthReports()

    @Volatile
    var status: ReplicationStatus = replicationContext.initialStatus()
        private set

    val isNoneNode: Boolean
        get() = status == ReplicationStatus.None

    val redoPath: String = Paths.get(File(databasePath).absoluteFile.parent, "redo").toString()

    val proxyToken: String
        get() = replicationContext.token

    /** for a master: "slaveNum" -> (count, ["slaveN > host:port", ...]); empty for a node outside replication */
    val replicationDisplayInfo: Map<String, Any>
        get() = when (status) {
            ReplicationStatus.None -> mapOf()
            ReplicationStatus.Slave -> mapOf("status" to status.name, "configMd5" to replicationContext.sensitiveConfigMd5)
            ReplicationStatus.Master -> {
                val slaves = replicationContext.slaves()
                mapOf(
                    "status" to status.name,
                    "configMd5" to replicationContext.sensitiveConfigMd5,
                    "slaveNum" to Pair(slaves.size, ArrayList(slaves.mapIndexed { i, s -> "slave${i + 1} > $s" }))
                )
            }
        }

    val cubes: List<String>
        get() = cubeMap.keys.sorted()

    /** the folders of the olap backups, oldest first */
    val backupRecords: List<String>
        get() = backupFolders().map { it.absolutePath }

    val functionDefines: List<FunctionDefine>
        get() = allFunctions().map { it.getFunctionInfo() }.map { FunctionDefine(it.name, it.description) }

    fun start() {
        replicationContext.attach(this)
        if (loadCubes) {
            File(databasePath).listFiles()?.filter { it.isDirectory }?.forEach { folder ->
                val file = File(folder, CUBE_FILE)
                if (file.exists()) {
                    val cube = Cube.fromFile(folder.name, mapper.readValue(file, CubeFile::class.java))
                    cubeMap[cube.name] = cube
                    cube.redo.lastOrNull()?.let { last -> nextLsn.accumulateAndGet(last.lsn) { a, b -> maxOf(a, b) } }
                }
            }
        }
        var lastGc = System.currentTimeMillis()
        timer = Timer("olap-collecting", true).also {
            it.scheduleAtFixedRate(COLLECTING_PERIOD, COLLECTING_PERIOD) {
                pluginContext.raiseCollecting()
                if (gcTime > 0 && System.currentTimeMillis() - lastGc >= gcTime * 1000) {
                    System.gc()
                    lastGc = System.currentTimeMillis()
                }
            }
        }
        logger.info("olap server started with {} cubes, replication status {}", cubeMap.size, status)
    }

    fun close() {
        timer?.cancel()
        timer = null
        plugins.close()
    }

    internal fun cubeExists(cubeName: String): Boolean = cubeMap.containsKey(cubeName)

    private fun getCube(cubeName: String): Cube =
        cubeMap[cubeName] ?: throw IllegalArgumentException("cube '$cubeName' does not exist")

    //region metadata

    fun getCubeMetadata(cubeName: String): String {
        val cube = getCube(cubeName)
        return cube.lock.read {
            mapper.writeValueAsString(
                mapOf(
                    "name" to cube.name,
                    "dimensions" to cube.dimensions,
                    "measures" to cube.measures,
                    "version" to cube.version,
                    "rowCount" to cube.cells.size
                )
            )
        }
    }

    fun getCubeProperties(cubeName: String): Map<String, String> {
        val cube = getCube(cubeName)
        return mapOf("name" to cube.name, "dimensions" to cube.dimensions.joinToString(",") { it.name }, "measures" to cube.measures.joinToString(","))
    }

    fun getMembers(cubeName: String, dimensionName: String): Sequence<Map<String, String>> {
        val cube = getCube(cubeName)
        return cube.dimensions[cube.dimensionIndex(dimensionName)].members.asSequence().map { mapOf("name" to it) }
    }

    fun getRowCount(cubeName: String): Long {
        val cube = getCube(cubeName)
        return cube.lock.read { cube.cells.size.toLong() }
    }

    fun updateMetadata(command: MetadataCommandInfo, session: OlapSession) {
        when (command.metadataType) {
            MetadataTypes.Cube -> when (command.action) {
                CommandTypes.create -> createCube(command)
                CommandTypes.drop -> {
                    val cube = getCube(command.name)
                    val transaction = session.transaction as? OlapTransaction
                    if (transaction != null && transaction.cube === cube) {
                        transaction.onCommit.add { dropCube(cube) }
                    } else {
                        dropCube(cube)
                    }
                }
            }
            MetadataTypes.Sandbox -> {
                val cube = getCube(session.cubeName)
                when (command.action) {
                    CommandTypes.create -> {
                        require(command.name.isNotBlank()) { "a sandbox needs a name" }
                        val cells = cube.lock.read { cube.copyCells() }
                        require(cube.sandboxes.putIfAbsent(command.name, cells) == null) { "sandbox ${command.name} of cube ${cube.name} exists" }
                    }
                    CommandTypes.drop -> requireNotNull(cube.sandboxes.remove(command.name)) { "cube ${cube.name} has no sandbox ${command.name}" }
                }
            }
        }
    }

    private fun createCube(command: MetadataCommandInfo) {
        val name = command.name
        require(name.isNotBlank() && !name.contains('/') && !name.contains('\\')) { "invalid cube name '$name'" }
        require(command.dimensions.isNotEmpty() && command.measures.isNotEmpty()) { "cube $name needs dimensions and measures" }
        require(command.dimensions.map { it.name }.toSet().size == command.dimensions.size) { "cube $name has a dimension twice" }
        require(command.measures.toSet().size == command.measures.size) { "cube $name has a measure twice" }
        val cube = Cube(name, command.dimensions.map { CubeDimension(it.name, it.members.distinct()) }, command.measures, 1L)
        addCube(cube)
    }

    private fun addCube(cube: Cube) {
        synchronized(cubeMap) {
            require(!cubeMap.containsKey(cube.name)) { "cube '${cube.name}' exists" }
            Paths.get(databasePath, cube.name).toFile().mkdirs()
            cube.lock.read { save(cube) }
            cubeMap[cube.name] = cube
        }
    }

    private fun dropCube(cube: Cube) {
        synchronized(cubeMap) {
            cubeMap.remove(cube.name, cube)
            pluginContext.removeCubeContext(cube.name)
            Paths.get(databasePath, cube.name).toFile().deleteRecursively()
        }
    }

    private fun save(cube: Cube) {
        val file = Paths.get(databasePath, cube.name, CUBE_FILE).toFile()
        val temp = File(file.path + ".tmp")
        mapper.writeValue(temp, cube.toFile(CubeFile.KIND_CUBE, cube.cells, cube.redo))
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    //endregion

    //region transactions

    fun beginTransaction(cubeName: String, type: TransactionTypes): ITransaction {
        val cube = getCube(cubeName)
        val holdsGate = type == TransactionTypes.WriteTransaction || type == TransactionTypes.MetadataTransaction
        if (holdsGate) {
            cube.writeGate.acquire()
            if (cubeMap[cubeName] !== cube) {
                cube.writeGate.release()
                throw IllegalArgumentException("cube '$cubeName' does not exist")
            }
        }
        return OlapTransaction(this, cube, type)
    }

    /** applies a write transaction's changes: new version, redo entries, saved file */
    internal fun applyCommit(transaction: OlapTransaction) {
        val cube = transaction.cube
        val now = System.currentTimeMillis()
        cube.lock.write {
            for ((key, values) in transaction.pending) {
                for ((measureIndex, value) in values) {
                    cube.setValue(cube.cells, key, measureIndex, value)
                    cube.redo.add(RedoEntry(nextLsn.incrementAndGet(), transaction.version, now, key, cube.measures[measureIndex], value))
                }
            }
            cube.version = transaction.version
            if (cubeMap[cube.name] === cube) {
                save(cube)
            }
        }
    }

    private fun sandboxOf(cube: Cube, session: OlapSession): HashMap<List<String>, Array<Any?>>? =
        session.sandBoxIdentity?.let { id -> cube.sandboxes[id] ?: throw IllegalArgumentException("cube ${cube.name} has no sandbox $id") }

    private fun writeTransactionOf(cube: Cube, session: OlapSession): OlapTransaction? =
        (session.transaction as? OlapTransaction)?.takeIf { it.cube === cube && it.type == TransactionTypes.WriteTransaction }

    /** runs [block] on the cells the session sees: its sandbox's, or the committed ones with its transaction's writes */
    private fun <R> readCells(cube: Cube, session: OlapSession, block: (Map<List<String>, Array<Any?>>) -> R): R {
        val sandbox = sandboxOf(cube, session)
        if (sandbox != null) {
            return synchronized(sandbox) { block(sandbox) }
        }
        return cube.lock.read {
            val pending = writeTransactionOf(cube, session)?.pending
            if (pending.isNullOrEmpty()) {
                block(cube.cells)
            } else {
                val merged = cube.copyCells()
                pending.forEach { (key, values) -> values.forEach { (index, value) -> cube.setValue(merged, key, index, value) } }
                block(merged)
            }
        }
    }

    /** the session's writer: into its sandbox at once, or into its write transaction until commit */
    private fun cellWriter(cube: Cube, session: OlapSession): (List<String>, Int, Any?) -> Unit {
        val sandbox = sandboxOf(cube, session)
        if (sandbox != null) {
            return { key, index, value -> synchronized(sandbox) { cube.setValue(sandbox, key, index, value) } }
        }
        val transaction = writeTransactionOf(cube, session)
            ?: throw IllegalStateException("writing cube ${cube.name} needs a write transaction")
        return { key, index, value -> transaction.pending.getOrPut(key) { HashMap() }[index] = value }
    }

    //endregion

    //region write, query, computing

    fun write(command: SaveCommandInfo, reader: BufferedReader, session: OlapSession) {
        val rows = generateSequence { reader.readLine() }
            .filter { it.isNotBlank() }
            .map { mapper.readValue(it, Array<Any?>::class.java) }
        write(command, rows.iterator(), session)
    }

    /** a session with neither a transaction nor a sandbox writes in a transaction of its own, committed at the end */
    fun write(command: SaveCommandInfo, rows: Iterator<Array<Any?>>, session: OlapSession) {
        val cube = getCube(session.cubeName)
        if (session.transaction == null && sandboxOf(cube, session) == null) {
            val transaction = beginTransaction(cube.name, TransactionTypes.WriteTransaction)
            try {
                write(command, rows, OlapSession(cube.name, null, transaction))
                transaction.commit()
            } catch (ex: Throwable) {
                transaction.rollback()
                throw ex
            }
            return
        }
        val statistics = statistics()
        statistics?.reportNow(StandardCommandStatisticsItems.writing)
        val measureIndexes = command.measures.map { cube.measureIndex(it) }
        val dimensionIndexes = command.dimensions.map { cube.dimensionIndex(it) }
        require(dimensionIndexes.toSet().size == cube.dimensions.size && dimensionIndexes.size == cube.dimensions.size) {
            "a write to cube ${cube.name} names each of its dimensions once: ${cube.dimensions.map { it.name }}"
        }
        val refuseInvalid = command !is SaveCommandInfoV2 || command.disallowInvalidData
        val writer = cellWriter(cube, session)
        val continueToken = CancellableToken.continueToken
        var count = 0L
        while (rows.hasNext()) {
            val row = rows.next()
            require(row.size == measureIndexes.size + dimensionIndexes.size) { "a row has ${row.size} values, ${measureIndexes.size + dimensionIndexes.size} expected" }
            val key = arrayOfNulls<String>(cube.dimensions.size)
            var valid = true
            for ((i, dimensionIndex) in dimensionIndexes.withIndex()) {
                val member = row[measureIndexes.size + i]?.toString()
                if (member == null || !cube.isMember(dimensionIndex, member)) {
                    require(!refuseInvalid) { "'$member' is not a member of dimension ${cube.dimensions[dimensionIndex].name}" }
                    valid = false
                    break
                }
                key[dimensionIndex] = member
            }
            if (!valid) continue
            val cellKey = key.map { it!! }
            for ((i, measureIndex) in measureIndexes.withIndex()) {
                writer(cellKey, measureIndex, Cube.normalize(row[i]))
            }
            if (++count % CHECK_INTERVAL == 0L && !continueToken.canContinue()) {
                throw CancellationException("the write to cube ${cube.name} was cancelled")
            }
        }
        statistics?.addCount(StandardCommandStatisticsItems.writeCount, count)
        statistics?.reportNow(StandardCommandStatisticsItems.finishing)
    }

    fun query(command: SelectCommandInfo, session: OlapSession, rowHandler: (Array<Any?>) -> Unit) {
        val cube = getCube(session.cubeName)
        val statistics = statistics()
        statistics?.reportNow(StandardCommandStatisticsItems.calculating)
        val rows = readCells(cube, session) { cells -> aggregate(cube, cells, command, statistics) }
        statistics?.reportNow(StandardCommandStatisticsItems.finishing)
        val continueToken = CancellableToken.continueToken
        for ((i, row) in rows.withIndex()) {
            if (i % CHECK_INTERVAL == 0 && !continueToken.canContinue()) {
                throw CancellationException("the query of cube ${cube.name} was cancelled")
            }
            rowHandler(row)
        }
        statistics?.addCount(StandardCommandStatisticsItems.selectOutputCount, rows.size.toLong())
    }

    /** writes the query's rows (measures, then members) as JSON arrays, one a line */
    fun queryStream(command: SelectCommandInfo, session: OlapSession, output: OutputStream) {
        val newLine = "\n".toByteArray()
        query(command, session) { row ->
            output.write(mapper.writeValueAsBytes(row))
            output.write(newLine)
        }
        output.flush()
    }

    private fun aggregate(cube: Cube, cells: Map<List<String>, Array<Any?>>, command: SelectCommandInfo, statistics: StandardCommandStatistics?): List<Array<Any?>> {
        val dimensionIndexes = command.dimensions.map { cube.dimensionIndex(it) }
        val measureIndexes = command.measures.map { cube.measureIndex(it) }
        val filter = command.filter.map { (dimension, members) -> cube.dimensionIndex(dimension) to members.toHashSet() }
        val continueToken = CancellableToken.continueToken
        val groups = HashMap<List<String>, Array<Any?>>()
        var count = 0L
        for ((key, values) in cells) {
            if (++count % CHECK_INTERVAL == 0L && !continueToken.canContinue()) {
                throw CancellationException("the query of cube ${cube.name} was cancelled")
            }
            if (filter.any { (index, members) -> !members.contains(key[index]) }) continue
            val sums = groups.getOrPut(dimensionIndexes.map { key[it] }) { arrayOfNulls(measureIndexes.size) }
            for ((i, measureIndex) in measureIndexes.withIndex()) {
                sums[i] = add(sums[i], values[measureIndex])
            }
        }
        statistics?.addCount(StandardCommandStatisticsItems.selectCount, count)
        val comparator = Comparator<List<String>> { a, b ->
            a.indices.asSequence().map { a[it].compareTo(b[it]) }.firstOrNull { it != 0 } ?: 0
        }
        return groups.entries.sortedWith { a, b -> comparator.compare(a.key, b.key) }
            .map { (members, sums) -> arrayOf<Any?>(*sums, *members.toTypedArray()) }
    }

    /** numbers are summed; a text replaces what was there */
    private fun add(sum: Any?, value: Any?): Any? = when {
        value == null -> sum
        sum is BigDecimal && value is BigDecimal -> sum.add(value)
        else -> value
    }

    fun computing(command: ComputingCommandInfo, session: OlapSession) {
        val cube = getCube(session.cubeName)
        val measureIndex = cube.measureIndex(command.measure)
        val value = Cube.normalize(command.value)
        val filter = command.filter.map { (dimension, members) -> cube.dimensionIndex(dimension) to members.toHashSet() }
        val statistics = statistics()
        statistics?.reportNow(StandardCommandStatisticsItems.calculating)
        val keys = readCells(cube, session) { cells ->
            cells.keys.filter { key -> filter.all { (index, members) -> members.contains(key[index]) } }
        }
        statistics?.reportNow(StandardCommandStatisticsItems.writing)
        val writer = cellWriter(cube, session)
        keys.forEach { writer(it, measureIndex, value) }
        statistics?.addCount(StandardCommandStatisticsItems.writeCount, keys.size.toLong())
        statistics?.reportNow(StandardCommandStatisticsItems.finishing)
    }

    private fun statistics(): StandardCommandStatistics? = OlapContext.tryGetContext(StandardCommandStatistics::class.java)

    //endregion

    //region functions

    private fun allFunctions(): List<PluginFunctionExecutor> = builtInFunctions.values + pluginContext.functionExecutors.values

    private fun getFunction(name: String): PluginFunctionExecutor =
        pluginContext.functionExecutors[name] ?: builtInFunctions[name] ?: throw IllegalArgumentException("function '$name' does not exist")

    fun executeFunction(command: FunctionCommandInfo, session: OlapSession): ImmutablePropertyBag {
        val cubeContext: CubeWorkspacePluginContext? =
            session.cubeName.takeIf { it.isNotEmpty() && cubeExists(it) }?.let { pluginContext.getCubeContext(it) }
        return getFunction(command.name).execute(pluginContext, cubeContext, command.parameters)
    }

    fun getFunctionInfo(name: String): FunctionInfo = getFunction(name).getFunctionInfo()

    /** getMetadataNames: whether "path" (cube, or cube/dimension) exists and, with "children" true, the names under it */
    private inner class MetadataNamesFunction : PluginFunctionExecutor() {
        override val name: String
            get() = "getMetadataNames"
        override val description: String
            get() = "whether a cube or a cube's dimension exists, and the names under it"

        override fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
            val path = parameters["path"].orEmpty().split('/').filter { it.isNotEmpty() }
            val cube = path.firstOrNull()?.let { cubeMap[it] }
            val names: List<String>? = when {
                path.isEmpty() -> cubes
                cube == null -> null
                path.size == 1 -> cube.dimensions.map { it.name } + cube.measures
                path.size == 2 -> cube.dimensions.firstOrNull { it.name == path[1] }?.members
                else -> null
            }
            val result = PropertyBag()
            result["exist"] = (names != null).toString()
            if (names != null && parameters["children"].toBoolean()) {
                result["names"] = mapper.writeValueAsString(names)
            }
            return result
        }

        override fun getFunctionInfo(): FunctionInfo = FunctionInfo(name, description, true)
            .addParameter(FunctionInfo.ParameterItem("path", "cube, or cube/dimension; empty for the cubes", "string"))
            .addParameter(FunctionInfo.ParameterItem("children", "true to list the names under the path", "boolean"))
            .addResult(FunctionInfo.ResultItem("exist", null, "boolean"))
            .addResult(FunctionInfo.ResultItem("names", null, "json"))
    }

    //endregion

    //region backup and recovery

    /** writes the session cube's snapshot: metadata, cells, version and redo history */
    fun backup(command: BackupCommandInfo, session: OlapSession, output: OutputStream) {
        val cube = getCube(session.cubeName)
        val file = readCells(cube, session) { cells -> cube.toFile(CubeFile.KIND_SNAPSHOT, cells, ArrayList(cube.redo)) }
        mapper.writeValue(output, file)
        output.flush()
        logger.info("backup of cube {} ({}) at version {}", cube.name, command.type, file.version)
    }

    /** writes the session cube's changes after the command's time, leaving out its ignored transactions */
    fun timeBackup(command: TimeBackupCommandInfo, session: OlapSession, output: OutputStream) {
        val cube = getCube(session.cubeName)
        mapper.writeValue(output, redoBackup(cube, command.time, command.ignoreIds.toSet()))
        output.flush()
    }

    private fun redoBackup(cube: Cube, after: Long, ignoreIds: Set<Long>): CubeFile = cube.lock.read {
        cube.toFile(CubeFile.KIND_REDO, mapOf(), cube.redo.filter { it.time > after && it.transactionId !in ignoreIds })
    }

    /** creates the command's cube from a backup or a time backup; [fileName] names the recovery file it came from */
    fun recovery(command: RecoveryCommandInfo, session: OlapSession, input: InputStream, fileName: String? = null) {
        val file = mapper.readValue(input, CubeFile::class.java)
        val name = command.cubeName.ifBlank { session.cubeName }.ifBlank { file.name }
        val cube = Cube.fromFile(name, file)
        if (file.kind == CubeFile.KIND_REDO) {
            applyRedo(cube, file.redo)
        }
        cube.redo.lastOrNull()?.let { last -> nextLsn.accumulateAndGet(last.lsn) { a, b -> maxOf(a, b) } }
        addCube(cube)
        logger.info("cube {} recovered at version {}{}", name, cube.version, fileName?.let { " from recovery file $it" } ?: "")
    }

    private fun applyRedo(cube: Cube, entries: List<RedoEntry>) {
        cube.lock.write {
            for (entry in entries.sortedBy { it.lsn }) {
                require(entry.cell.size == cube.dimensions.size && entry.cell.withIndex().all { (i, m) -> cube.isMember(i, m) }) {
                    "the change ${entry.lsn} names a cell ${entry.cell} that cube ${cube.name} does not have"
                }
                cube.setValue(cube.cells, entry.cell, cube.measureIndex(entry.measure), Cube.normalize(entry.value))
                if (cube.redo.none { it.lsn == entry.lsn }) {
                    cube.redo.add(entry)
                }
                cube.version = maxOf(cube.version, entry.transactionId)
            }
        }
    }

    private val olapBackupPath: File
        get() = Paths.get(replicationContext.rootPath, "backup", "olap").toFile()

    private fun backupFolders(): List<File> =
        olapBackupPath.listFiles()?.filter { it.isDirectory && backupTypeOf(it) != null }?.sortedBy { it.name } ?: listOf()

    private fun backupTypeOf(folder: File): BackupType? =
        BackupType.values().firstOrNull { it.name == folder.name.substringAfter('_', "") }

    private fun backupTimeOf(folder: File): Long =
        SimpleDateFormat(BACKUP_FOLDER_TIME).parse(folder.name.substringBefore('_')).time

    /**
     * Backs up every cube into a new folder <root>/backup/olap/<time>_<type>: snapshots for Total and LockTotal
     * (LockTotal holds the writes meanwhile), the changes since the previous backup for Increment.
     * [isAuto]: an increment with no change is not written. Then runs [afterBackup].
     */
    fun backupOlap(type: BackupType, isAuto: Boolean = false, afterBackup: () -> Unit = {}) {
        val startTime = System.currentTimeMillis()
        val since = backupFolders().lastOrNull()?.let { backupTimeOf(it) } ?: -1L
        val cubes = cubeMap.values.sortedBy { it.name }
        val locked = ArrayList<Cube>()
        try {
            if (type == BackupType.LockTotal) {
                cubes.forEach { it.writeGate.acquire(); locked.add(it) }
            }
            val files = cubes.map { cube ->
                if (!CancellableToken.continueToken.canContinue()) throw CancellationException("the olap backup was cancelled")
                when (type) {
                    BackupType.Increment -> cube.name + INCREMENT_EXTENSION to redoBackup(cube, since, setOf())
                    else -> cube.name + SNAPSHOT_EXTENSION to cube.lock.read { cube.toFile(CubeFile.KIND_SNAPSHOT, cube.cells, ArrayList(cube.redo)) }
                }
            }
            if (isAuto && type == BackupType.Increment && files.all { it.second.redo.isEmpty() }) {
                logger.info("no change since the previous olap backup, the auto increment backup is skipped")
            } else {
                val folder = File(olapBackupPath, SimpleDateFormat(BACKUP_FOLDER_TIME).format(Date(startTime)) + "_" + type.name)
                folder.mkdirs()
                files.forEach { (fileName, content) -> mapper.writeValue(File(folder, fileName), content) }
                logger.info("olap backup {} written: {} cubes", folder.name, files.size)
            }
        } finally {
            locked.forEach { it.writeGate.release() }
        }
        afterBackup()
    }

    /**
     * Recovers the cubes of an olap backup folder: the last total backup up to it, then the increments after
     * that up to it. A cube that exists is replaced by the total backup's.
     */
    fun recoveryOlap(backupFileDirPath: String) {
        val target = File(backupFileDirPath).absoluteFile
        require(target.isDirectory) { "backup folder $backupFileDirPath does not exist" }
        val siblings = target.parentFile.listFiles()?.filter { it.isDirectory && backupTypeOf(it) != null }?.sortedBy { it.name } ?: listOf()
        val chain = if (backupTypeOf(target) == null) {
            listOf(target)
        } else {
            val upTo = siblings.filter { it.name <= target.name }
            val totalIndex = upTo.indexOfLast { backupTypeOf(it) != BackupType.Increment }.coerceAtLeast(0)
            upTo.subList(totalIndex, upTo.size)
        }
        for (folder in chain) {
            for (file in folder.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: listOf()) {
                if (!CancellableToken.continueToken.canContinue()) throw CancellationException("the olap recovery was cancelled")
                val content = mapper.readValue(file, CubeFile::class.java)
                val existing = cubeMap[content.name]
                if (content.kind == CubeFile.KIND_REDO && existing != null) {
                    applyRedo(existing, content.redo)
                    existing.lock.read { save(existing) }
                } else {
                    existing?.let { dropCube(it) }
                    val cube = Cube.fromFile(content.name, content)
                    if (content.kind == CubeFile.KIND_REDO) applyRedo(cube, content.redo)
                    cube.redo.lastOrNull()?.let { last -> nextLsn.accumulateAndGet(last.lsn) { a, b -> maxOf(a, b) } }
                    addCube(cube)
                }
            }
        }
        logger.info("olap recovered from {}", chain.map { it.name })
    }

    /** deletes the olap backups older than [days] days that come before the last total backup (none when negative) */
    fun cleanReplicationBackupFiles(days: Int) {
        if (days < 0) return
        val folders = backupFolders()
        val lastTotal = folders.indexOfLast { backupTypeOf(it) != BackupType.Increment }
        val before = System.currentTimeMillis() - days * DAY_MILLIS
        folders.take(maxOf(lastTotal, 0)).filter { backupTimeOf(it) < before }.forEach { it.deleteRecursively() }
    }

    /** deletes the temporary files (*.tmp) older than a day that interrupted recoveries left in the temp folder */
    fun cleanRecoveryTmpFiles() {
        val tempFolder = OlapContext.tryGetContext(ITempFolder::class.java)?.tempFolder
            ?: Paths.get(File(databasePath).absoluteFile.parent, "tempdb").toFile()
        deleteOldFiles(tempFolder, DAY_MILLIS) { it.name.endsWith(".tmp") }
    }

    /** deletes the recovery files of the redo path older than a week */
    fun cleanRedoFiles() {
        deleteOldFiles(File(RecoveryFiles.getOrCreatePath(redoPath, false)), 7 * DAY_MILLIS) { true }
    }

    private fun deleteOldFiles(folder: File, age: Long, filter: (File) -> Boolean) {
        val before = System.currentTimeMillis() - age
        folder.listFiles()?.filter { it.isFile && it.lastModified() < before && filter(it) }?.forEach { it.delete() }
    }

    /** the changes of a cell's measure up to [deadlineTime], newest first, before change [token] when given */
    fun getRedoTraceInfo(
        cubeName: String,
        cellKey: Map<String, String>,
        measureName: String,
        token: Long?,
        deadlineTime: LocalDateTime
    ): RedoTraceIterableWrapper {
        val cube = getCube(cubeName)
        val key = cube.dimensions.map { cellKey[it.name] ?: throw IllegalArgumentException("the cell key has no member of dimension ${it.name}") }
        cube.measureIndex(measureName)
        val deadline = deadlineTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val entries = cube.lock.read {
            cube.redo.filter { it.measure == measureName && it.cell == key && it.time <= deadline && (token == null || it.lsn < token) }
        }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return RedoTraceIterableWrapper(
            Paths.get(cube.name, CUBE_FILE).toString(),
            entries.asReversed().asSequence().map { RedoTraceInfo(it.lsn, it.transactionId, format.format(Date(it.time)), it.value) }.asIterable()
        )
    }

    //endregion

    //region replication and maintenance

    fun slaveToMaster() {
        check(status == ReplicationStatus.Slave) { "only a slave can become master, this node is $status" }
        status = ReplicationStatus.Master
        logger.info("this node is master now")
    }

    /** refuses work when the database's disk has less than [MIN_FREE_SPACE] bytes free */
    fun checkExecuteByFreeSpace() {
        val free = File(databasePath).usableSpace
        if (free < MIN_FREE_SPACE) {
            throw IllegalStateException("only ${free / (1024 * 1024)} MB free on the database's disk, at least ${MIN_FREE_SPACE / (1024 * 1024)} MB are needed")
        }
    }

    /**
     * Times writes and queries on a scratch cube (not saved) and writes the figures, as one JSON array, into
     * <root>/olaplogs/profile/benchmark.profile after each step.
     */
    fun executeBenchmarkTask() {
        val members = (1..BENCHMARK_MEMBERS).map { "m$it" }
        val cube = Cube("benchmark", listOf(CubeDimension("d1", members), CubeDimension("d2", members)), listOf("value"), 1L)
        val session = OlapSession(cube.name, "benchmark")
        cube.sandboxes["benchmark"] = HashMap()
        val file = Paths.get(replicationContext.rootPath, "olaplogs", "profile", "benchmark.profile").toFile()
        file.parentFile.mkdirs()
        val results = ArrayList<Map<String, Any>>()
        val continueToken = CancellableToken.continueToken
        fun step(round: Int, name: String, work: () -> Int) {
            if (!continueToken.canContinue()) throw CancellationException("the benchmark was cancelled")
            val begin = System.nanoTime()
            val rows = work()
            results.add(mapOf("round" to round, "step" to name, "rows" to rows, "milliseconds" to (System.nanoTime() - begin) / 1_000_000.0))
            mapper.writeValue(file, results)
        }
        for (round in 1..BENCHMARK_ROUNDS) {
            val writer = cellWriter(cube, session)
            step(round, "write") {
                for (a in members) for (b in members) writer(listOf(a, b), 0, BigDecimal(round))
                members.size * members.size
            }
            step(round, "query by d1") {
                readCells(cube, session) { cells -> aggregate(cube, cells, SelectCommandInfo(listOf("d1"), listOf("value")), null).size }
            }
            step(round, "query all") {
                readCells(cube, session) { cells -> aggregate(cube, cells, SelectCommandInfo(listOf("d1", "d2"), listOf("value")), null).size }
            }
        }
    }

    //endregion

    private companion object {
        private val logger = LoggerFactory.getLogger(OlapServer::class.java)
        private val mapper: ObjectMapper = ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE)
        private const val CUBE_FILE = "cube.json"
        private const val SNAPSHOT_EXTENSION = ".backup"
        private const val INCREMENT_EXTENSION = ".increment"
        private const val BACKUP_FOLDER_TIME = "yyyyMMddHHmmssSSS"
        private const val COLLECTING_PERIOD = 5000L
        private const val CHECK_INTERVAL = 1024
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000
        private const val MIN_FREE_SPACE = 100L * 1024 * 1024
        private const val BENCHMARK_MEMBERS = 300
        private const val BENCHMARK_ROUNDS = 3
    }
}
