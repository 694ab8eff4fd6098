/*
 * Exposes a JAX-RS resource under /dbmanage through which a management client inspects and
 * administers the OLAP server held by currentServer. Read-only queries are answered inline and
 * mostly serialized with JsonHelper.mapper. These cover cube lists, member search, row counts,
 * sessions, versions and replication state. State-changing or streaming operations are handed to
 * httpExecute together with a dedicated closure object and the raw servlet request and response.
 * Profile and benchmark endpoints write straight to the servlet output stream and return an empty
 * string, and backup paths are validated by checkFileName before any file is touched.
 */
package kd.bos.olap.server

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.InputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import kd.bos.olap.performanceStatistics.CommandExecutorItem
import kd.bos.olap.performanceStatistics.SessionItem
import kd.bos.olap.performanceStatistics.TransactionItem
import kd.bos.olap.schedule.DirectFile
import kd.bos.olap.server.executor.BenchmarkCommandExecutor
import kd.bos.olap.server.executor.TopProfileCommandExecutor
import kd.bos.olap.server.http.HttpOlapRequest
import kd.bos.olap.server.http.HttpOlapResponse
import kd.bos.olap.server.http.httpExecute
import kd.bos.olap.server.session.IOlapSession
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.dataSources.ExportCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.function.FunctionDefine
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.monitorReports.HealthReport
import kotlin.concurrent.thread

/**
 * One instance serves every /dbmanage route; apart from securityManager it keeps no fields, so
 * each method reads from or forwards to the injected HttpOlapServer.
 */
@Path("/dbmanage")
class DbManageService(
        private val currentServer: HttpOlapServer
) {
    /**
     * Taken once from the server at construction; only the three health report endpoints use it,
     * to log in with the Authorization header.
     */
    private val securityManager: OlapSecurityManager = currentServer.securityManager

    @POST
    @Path("/dbstructure")
    @Consumes("application/json")
    @Produces("text/plain")
    fun getDBStructure(): String? {
        // Cube names are copied into the builder so the mapper serializes one object holding the
        // list rather than a bare array.
        val metadata = OlapMetadataBuilder()
        for (cube in currentServer.olapServer.cubes) {
            metadata.cubes.add(cube)
        }
        return JsonHelper.mapper.writeValueAsString(metadata)
    }

    @POST
    @Path("/cubestructure")
    @Consumes("application/json")
    @Produces("text/plain")
    fun getCubeStructure(@HeaderParam("cubeName") cubeName: String): String {
        // The cube name comes from a header, not from the request body; the server's metadata text
        // is returned unchanged.
        return currentServer.olapServer.getCubeMetadata(cubeName)
    }

    @POST
    @Path("/dimension")
    @Consumes("application/json")
    @Produces("application/json")
    fun searchMembers(
            @HeaderParam("cubeName") cubeName: String,
            @HeaderParam("dimName") dimName: String,
            @HeaderParam("text") text: String
    ): List<ImmutablePropertyBag> {
        val server = currentServer.olapServer
        // Members are fetched for the cube and dimension named in headers and matched against text
        // by NameFilter.search(); this passes 200 where the cube search passes 30.
        val filter = NameFilter(
                text,
                200,
                server.getMembers(cubeName, dimName))

        return filter.search()
    }

    @POST
    @Path("/searchCubes")
    @Consumes("text/plain")
    @Produces("application/json")
    fun searchCubes(text: String): List<ImmutablePropertyBag> {
        val server = currentServer.olapServer
        // The cube list is reversed before matching, and asSequence makes the closure mapping
        // lazy, so a cube is mapped only when the filter pulls it.
        val filter = NameFilter(
                text,
                30,
                server.cubes
                        .reversed()
                        .asSequence().map(DbManageServiceSearchCubesFilterClosure(server))
        )

        return filter.search()
    }

    @POST
    @Path("/getBackupFiles")
    @Produces("application/json")
    fun getBackupFiles(@HeaderParam("cubeName") cubeName: String): Array<String> {
        // getCubeBackupPath throws through checkFileName before touching the disk when the cube
        // name contains a slash or backslash or is exactly two dots.
        val path = File(getCubeBackupPath(cubeName))

        // A missing path, a plain file, or a null from list() on an I/O error all yield an empty
        // array, so callers never receive null; entries are bare names.
        return if (path.exists() && path.isDirectory) {
            path.list() // without full path
                    ?: arrayOf()
        } else {
            arrayOf()
        }
    }

    /**
     * Holder used only by getDBStructure to wrap the cube names when serialized.
     */
    private class OlapMetadataBuilder(val cubes: MutableList<String> = mutableListOf())

    /**
     * Only the whole-name match catches dots: a/b, a\b and .. throw, while ... and b..c pass.
     */
    private fun checkFileName(name: String) {
        if (name.contains("/") || name.contains("\\") || name == "..") {
            throw Res.getRuntimeException(
                    Res.DBManageServerException_1,
                    name)
        }
    }

    private fun getCubeBackupPath(cubeName: String): String {
        checkFileName(cubeName)

        // The backup folder is the parent of databasePath joined with backup and then the cube
        // name, giving each cube its own folder beside the database directory.
        val rootPath = Paths.get(
                currentServer.databasePath).parent

        return Paths.get(rootPath
                .toString(), "backup").toString()
                .let { Paths.get(it, cubeName).toString() }
    }

    @POST
    @Path("/recoveryFromLocal")
    @Consumes("text/plain")
    @Produces("text/plain")
    fun recoveryFromLocal(fileName: String, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The file name is checked here and the cube header inside getCubeBackupPath, both before
        // the backup file is opened.
        checkFileName(fileName)
        val cubeName = req.getHeader("cubeName")
        // The recovery command gets the cube header and a new DirectFile; the backup bytes arrive
        // through the request stream built below.
        val command = RecoveryCommandInfo(cubeName, DirectFile())
        // The anonymous request swaps the HTTP body for the backup file stream, so the recovery
        // command reads the local file; use closes the stream after httpExecute returns or throws.
        return FileInputStream(File(getCubeBackupPath(cubeName), fileName)).use { file ->
            httpExecute(command, object : HttpOlapRequest(req) {
                override val inputStream: InputStream = file
            }, HttpOlapResponse(response), currentServer, CoreServiceRecoveryClosure)
        }
    }

    companion object {
        /**
         * Same rule as the instance method, callable from elsewhere in the module without a
         * DbManageService instance.
         */
        internal fun checkFileName(name: String) {
            if (name.contains("/") || name.contains("\\") || name == "..") {
                throw Res.getRuntimeException(
                        Res.DBManageServerException_1,
                        name)
            }
        }

        /**
         * Static twin of the instance helper that takes the server explicitly and builds the same
         * backup folder path.
         */
        internal fun getCubeBackupPath(
                currentServer: HttpOlapServer,
                cubeName: String
        ): String {
            checkFileName(cubeName)

            val rootPath = Paths.get(
                    currentServer.databasePath).parent

            return Paths.get(rootPath
                    .toString(), "backup").toString()
                    .let { Paths.get(it, cubeName).toString() }
        }
    }

    @POST
    @Path("/isReady")
    @Produces("text/plain")
    fun isServerReady(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceIsServerReadyClosure)
    }

    @POST
    @Path("/close")
    @Produces("text/plain")
    fun close(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Only the exact string true starts a shutdown; any other result is returned without side
        // effects.
        val result = httpExecute(null, req, response, currentServer, DbManageServiceCloseResultClosure)
        if (result == "true") {
            // The close closure runs on a new thread, so this call returns its result to the
            // client instead of waiting for shutdown to finish.
            thread(block = DbManageServiceCloseClosure)
        }
        return result
    }

    @GET
    @Path("/getRuntimeInfo")
    @Produces("application/json")
    fun getRuntimeInfo(): String {
        return FileTool.getRuntimeInfo(currentServer)
    }

    @POST
    @Path("/authentication")
    fun authentication(): Boolean {
        // Returns true for any request that reaches this method.
        return true
    }

    @POST
    @Path("/fileTree")
    @Produces("application/json")
    fun getFileTree(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceGetFileTreeClosure)
    }

    @POST
    @Path("/getCubeRowCount")
    fun getCubeRowCount(@HeaderParam("cubeName") cubeName: String): String {
        val count = currentServer.olapServer.getRowCount(cubeName)
        // The pattern groups every four digits with the default locale's separator: 12345678
        // formats as 1234,5678 in an English locale.
        return DecimalFormat("#,####").format(count)
    }

    @POST
    @Path("/download")
    @Consumes("application/json")
    @Produces("application/octet-stream")
    fun download(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceDownloadClosure)
    }

    @POST
    @Path("/startProfile")
    fun startProfile(@HeaderParam("cubeName") cubeName: String): String {
        currentServer.olapProfile.start(cubeName)
        return "true"
    }

    @POST
    @Path("/stopProfile")
    fun stopProfile(@HeaderParam("cubeName") cubeName: String): String {
        currentServer.olapProfile.stop(cubeName)
        return "true"
    }

    @POST
    @Path("/getProfileState")
    fun getProfileState(@HeaderParam("cubeName") cubeName: String): String {
        // The Boolean state is sent as the text true or false.
        return currentServer.olapProfile.isEnabledRecord(cubeName).toString()
    }

    @POST
    @Path("/getProfile")
    @Produces("application/json")
    fun getProfile(@HeaderParam("cubeName") cubeName: String, @HeaderParam("commandId") commandId: String, @Context response: HttpServletResponse): String {
        // The content type is set on the servlet response before the profile is streamed into its
        // body; commandId must parse as a Long or toLong throws NumberFormatException.
        response.contentType = "text/html;charset=utf-8"
        currentServer.olapProfile.readProfile(cubeName, commandId.toLong(), response.outputStream)
        return ""
    }

    @POST
    @Path("/getSlowSql")
    @Produces("application/json")
    fun getSlowSql(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        response.contentType = "text/html;charset=utf-8"
        return httpExecute(null, req, response, currentServer, DbManageServiceGetSlowSqlClosure)
    }

    @POST
    @Path("/getProfileCommand")
    @Produces("application/json")
    fun getProfileCommand(@HeaderParam("cubeName") cubeName: String, @HeaderParam("commandId") commandId: String, @Context response: HttpServletResponse): String {
        // A blank commandId fails here with IllegalArgumentException before the profile is read;
        // other non-numeric text fails in toLong.
        require(!commandId.isBlank())
        currentServer.olapProfile.readProfileCommand(cubeName, commandId.toLong(), response.outputStream)
        return ""
    }

    @POST
    @Path("/exportProfile")
    @Consumes("application/json")
    @Produces("application/octet-stream")
    fun exportProfile(@HeaderParam("cubeName") cubeName: String, @HeaderParam("commandId") commandId: String, @Context response: HttpServletResponse): String {
        // The export is written into the response body; the empty return only completes the call.
        currentServer.olapProfile.exportProfile(cubeName, commandId.toLong(), response.outputStream)
        return ""
    }

    @POST
    @Path("/exportSlowSql")
    @Consumes("application/json")
    @Produces("application/octet-stream")
    fun exportSlowSql(@HeaderParam("cubeName") cubeName: String?, @HeaderParam("top") top: Int,
                      @HeaderParam("startTime") startTime: String, @HeaderParam("endTime") endTime: String,
                      @HeaderParam("hours") hours: Int,
                      @Context response: HttpServletResponse): String {
        // execSlowSqlParam turns the startTime, endTime and hours headers into a pair whose first
        // and second values bound the exported range.
        val times = TopProfileCommandExecutor.execSlowSqlParam(startTime, endTime, hours)
        // A missing or empty cubeName exports the server-wide top list; otherwise only that cube's
        // top entries are exported.
        if (cubeName == null || cubeName.isEmpty())
            currentServer.olapProfile.exportOlapTopProfile(top, times.first, times.second, response.outputStream)
        else
            currentServer.olapProfile.exportTopProfile(cubeName, top, times.first, times.second, response.outputStream)
        return ""
    }

    @POST
    @Path("/export")
    @Consumes("application/json")
    @Produces("application/octet-stream")
    fun query(exportCommandInfo: ExportCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The JSON body is bound to ExportCommandInfo and passed as the command, unlike most
        // routes here, which pass null.
        return httpExecute(exportCommandInfo, req, response, currentServer, DbManageServiceQueryClosure)
    }

    @POST
    @Path("/import")
    fun `import`(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceImportClosure)
    }

    @POST
    @Path("/getExecutingSessions")
    @Produces("application/json")
    fun getExecutingSessions(@Context req: HttpServletRequest): String {
        // The cubeName header may be absent; getHeader then yields null and every session is
        // returned.
        val cubeName = req.getHeader("cubeName")
        val sortedItems = mutableListOf<SessionItem>()
        // Every current session is turned into a SessionItem before sorting and filtering.
        for (session in currentServer.sessionContainer.currentSessions) {
            sortedItems.add(createSessionItem(session))
        }
        // Lists of zero or one items skip sorting; others are ordered by
        // SessionExecuteTimeDescendingComparator.
        if (sortedItems.size > 1) {
            sortedItems.sortWith(SessionExecuteTimeDescendingComparator())
        }
        return if (cubeName == null || cubeName.isEmpty()) {
            JsonHelper.mapper.writeValueAsString(sortedItems)
        } else {
            // A session matches when either its open transaction or its current command belongs to
            // the cube; sessions with neither are dropped.
            JsonHelper.mapper.writeValueAsString(sortedItems.filter {
                it.currentTransactionItem?.cubeName == cubeName
                        || it.currentCommand?.cubeName == cubeName
            })
        }
    }

    //创建使用Session的执行条件信息
    private fun getExecutingCommandState(sessionId: Long): String {
        // Linear scan of current sessions; the first with the matching id is converted and the
        // loop stops, and an unknown id yields an empty string rather than JSON.
        var targetState: SessionItem? = null
        for (session in currentServer.sessionContainer.currentSessions) {
            if (session.id == sessionId) {
                targetState = createSessionItem(session)
                break
            }
        }
        return if (targetState == null) {
            ""
        } else {
            JsonHelper.mapper.writeValueAsString(targetState)
        }
    }

    private fun createSessionItem(session: IOlapSession): SessionItem {
        // The transaction and the command may each be absent, and each then becomes null in the
        // item instead of failing.
        val transaction = session.transactionHandler.tryGetCurrentTransaction()
        val command = session.currentCommand

        val currentTransaction = if (transaction != null) TransactionItem(transaction.cubeName, transaction.type.name) else null

        val currentCommand = if (command != null) {
            val cmdStatistics = command.commandStatistics
            // Captures id, cube, command text, state caption and elapsed execute time as of this
            // call.
            CommandExecutorItem(command.commandId, command.cubeName, command.getCommandStr(), cmdStatistics.currentState.caption, cmdStatistics.executeTime())
        } else null

        return SessionItem(session.id, currentTransaction, currentCommand)
    }


    @POST
    @Path("/cancelExecuting")
    fun cancelExecutingSessions(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceCancelExecutingSessionsClosure)
    }

    @POST
    @Path("/getAutoBackup")
    fun getAutoBackup(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Returns currentInterval as text without going through httpExecute.
        return currentServer.currentInterval.toString()
    }

    @POST
    @Path("/refreshAutoBackup")
    fun refreshAutoBackup(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceRefreshAutoBackupClosure)
    }

    @POST
    @Path("/closeAutoBackup")
    fun closeAutoBackup(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceCloseAutoBackupClosure)
    }

    @POST
    @Path("/getBenchmarkState")
    @Produces("application/json")
    fun getBenchmarkState(@Context req: HttpServletRequest): String {
        // Only a positive id is looked up among sessions; any other value is echoed back in an
        // empty SessionItem so the client still sees it, and a finished session gives an empty
        // string.
        val id = BenchmarkCommandExecutor.runningBenchmark
        return if (id > 0) {
            getExecutingCommandState(id)
        } else {
            JsonHelper.mapper.writeValueAsString(SessionItem(id, null, null))
        }
    }

    @POST
    @Path("/getBenchmarkData")
    fun getBenchmarkData(@Context response: HttpServletResponse): String {
        // If rootPath/olaplogs/profile/benchmark.profile is missing, the response body stays
        // empty.
        val file = Paths.get(currentServer.rootPath, "olaplogs", "profile", "benchmark.profile").toFile()
        if (file.exists()) {
            BufferedReader(FileReader(file)).use {
                var lineStr: String? = it.readLine()
                val out = response.outputStream
                // readLine strips line terminators and none are written back, so lines reach the
                // client joined together; toByteArray encodes each line as UTF-8.
                while (lineStr != null) {
                    out.write(lineStr.toByteArray())
                    lineStr = it.readLine()
                }
            }
        }
        return ""
    }

    @POST
    @Path("/runBenchmarkTask")
    fun runBenchmarkTask(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Any runningBenchmark of zero or more returns an empty string without calling
        // httpExecute, so a task starts only while the value is negative.
        if (BenchmarkCommandExecutor.runningBenchmark >= 0) {
            return ""
        }
        return httpExecute(null, req, response, currentServer, DbManageServiceRunBenchmarkTaskClosure)
    }

    @POST
    @Path("/upgradeServer")
    fun updateServer(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceUpdateServerClosure)
    }

    @POST
    @Path("/transportFile")
    fun transportFile(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceTransportFileClosure)
    }

    @POST
    @Path("/getRecoveryFilesByStartLsn")
    fun getRecoveryFilesByStartLsn(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceGetRecoveryFilesByStartLsnClosure)
    }

    @POST
    @Path("/switchVersion")
    fun switchVersion(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceSwitchVersionClosure)
    }

    @POST
    @Path("/deleteVersion")
    fun deleteVersion(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceDeleteVersionClosure)
    }

    @POST
    @Path("/getVersionList")
    fun getVersionList(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        val maps = HashMap<String, String>()
        // When there is no current version, no other versions are listed either, because the
        // filter below requires it to be non-null.
        val currentVersion = Version.getCurrentVersion()?.toString()
        if (currentVersion != null)
            maps["currentVersion"] = currentVersion
        // Directory names must match the whole pattern: 5.0.1 and 5.0.1.x qualify, 5.0 does not,
        // and the directory named after the current version is skipped.
        val otherVersions = File(currentServer.rootPath).listFiles()?.filter { it.isDirectory && it.name.matches("^\\d+\\.\\d+(\\.\\w+)+".toRegex()) && currentVersion != null && currentVersion != it.name }?.map { Version.createVersion(it.name) } ?: listOf()
        // Ordering is reverse string order, so 9.0.1 comes before 10.0.1 because the character 9
        // sorts after 1; the names are then joined with tabs.
        val otherVersionsList = otherVersions.map { it.stringValue }.sortedBy { it }.reversed()
        if (otherVersionsList.isNotEmpty()) {
            maps["otherVersions"] = otherVersionsList.joinToString("\t")
        }
        // A key is left out, not emptied, when there is nothing to report for it.
        return JsonHelper.mapper.writeValueAsString(maps)
    }

    @POST
    @Path("/switchToMaster")
    fun switchToMaster(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, DbManageServiceSwitchToMasterClosure)
    }

    @POST
    @Path("/getFunctionDefines")
    @Produces("application/json")
    fun getFunctions(@Context req: HttpServletRequest, @Context response: HttpServletResponse): Iterable<FunctionDefine> {
        return currentServer.olapServer.functionDefines
    }

    @POST
    @Path("/getFunctionInfo")
    @Produces("application/json")
    fun getFunctionInfo(name: String, @Context req: HttpServletRequest, @Context response: HttpServletResponse): FunctionInfo {
        return currentServer.olapServer.getFunctionInfo(name)
    }

    @POST
    @Path("/getReplicationStatus")
    @Produces("application/json")
    fun getReplicationStatus(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        val olapServer = currentServer.olapServer
        val status = olapServer.status.toString()
        val result = HashMap<String, Any>()
        // Node addresses are added only for a node that is not isNoneNode and whose display info
        // holds a slaveNum entry; status is always present.
        if (!olapServer.isNoneNode) {
            val replicationDisplayInfo = olapServer.replicationDisplayInfo.get("slaveNum")
            if (replicationDisplayInfo != null) {
                val s = mutableListOf<String>()
                // The slaveNum entry must be a Pair whose second value is an ArrayList of strings;
                // any other shape throws ClassCastException.
                val slaverNodes = (replicationDisplayInfo as Pair<*, *>).second as ArrayList<String>
                if (slaverNodes.size > 0) {
                    for (nodeAddrStr in slaverNodes) {
                        // Keeps the trimmed text between the first and second >: an entry x > y
                        // gives y, and an entry without > throws IndexOutOfBoundsException.
                        val nodeAddr = nodeAddrStr.split(">")[1].trim()
                        s.add(nodeAddr)
                    }
                }
                result["nodes"] = s
            }
        }
        result["status"] = status
        return JsonHelper.mapper.writeValueAsString(result)
    }

    @POST
    @Path("/getReplicationDisplayInfo")
    @Produces("text/plain")
    fun getReplicationDisplayInfo(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        val result = currentServer.olapServer.replicationDisplayInfo
        // An empty map gives an empty string instead of serialized JSON.
        return if (result.size == 0) "" else JsonHelper.mapper.writeValueAsString(result)
    }

    @POST
    @Path("/getCurrentTime")
    @Produces("text/plain")
    fun getCurrentTime(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // A new SimpleDateFormat per call means request threads never share one, as that class is
        // not thread-safe; the time uses the JVM default zone.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    }

    /**
     * 报告相关接口
     */
    @POST
    @Path("/commitHealthReport")
    @Consumes("application/json")
    @Produces("text/plain")
    fun commitHealthReport(healthReport: HealthReport, @HeaderParam("Authorization") authorization: String): String {
        // Login happens before the try block, so a failed login skips both the commit and the
        // logout.
        val currentUser = securityManager.loginByRole(authorization, "autoProxy")
        try {
            currentServer.olapServer.healthReports.commit(healthReport)
        } finally {
            // logout runs even when commit throws, so the login never outlives this call.
            currentUser.logout()
        }
        return "true"
    }

    /**
     * 报告相关接口
     */
    @POST
    @Path("/solveAccessStrategyById")
    @Consumes("application/json")
    @Produces("text/plain")
    fun solveAccessStrategy(@HeaderParam("reportId") reportId: String, @HeaderParam("cubeName") cubeName: String?, @HeaderParam("Authorization") authorization: String): String {
        val currentUser = securityManager.loginByRole(authorization, "autoProxy")
        try {
            // An empty cubeName header becomes null before solveById; its result is discarded and
            // true is returned once it completes without throwing.
            return currentServer.olapServer.healthReports.solveById(reportId, if (cubeName == "") null else cubeName).let { "true" }
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 同Tag接口
     */
    @POST
    @Path("/solveAccessStrategyByTag")
    @Consumes("application/json")
    @Produces("text/plain")
    fun solveAccessStrategy(@HeaderParam("tag") tag: String, @HeaderParam("Authorization") authorization: String): String {
        // Shares its Kotlin name with the by-id method; JAX-RS tells them apart by path and the
        // JVM by parameter list, and it uses the same login and logout pairing, returning true in
        // place of solveByTag's result.
        val currentUser = securityManager.loginByRole(authorization, "autoProxy")
        try {
            return currentServer.olapServer.healthReports.solveByTag(tag).let { "true" }
        } finally {
            currentUser.logout()
        }
    }
}
