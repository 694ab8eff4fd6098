/*
 * Exposes the OLAP server's operations as JAX-RS POST endpoints under /httpolap: queries,
 * functions, computing, writes, metadata updates, backups, recoveries and scheduled backup rules.
 * Most endpoints hand four things to httpExecute: a command, the request and response, the shared
 * HttpOlapServer, and an executor factory given as a closure or lambda taking server and agency.
 * That factory decides which executor runs. Endpoints differ mainly in how they get the command:
 * from a JSON body, a request header or a multipart upload, built on the spot, or passed as null.
 * Two read server state directly and skip httpExecute.
 */
package kd.bos.olap.server

import java.io.InputStream
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import kd.bos.olap.schedule.CrontabJobRule
import kd.bos.olap.server.executor.AddJobCommandExecutor
import kd.bos.olap.server.executor.BackupCommandExecutor
import kd.bos.olap.server.executor.BackupOlapCommandExecutor
import kd.bos.olap.server.executor.TimeBackupCommandExecutor
import kd.bos.olap.server.http.HttpOlapRequest
import kd.bos.olap.server.http.HttpOlapResponse
import kd.bos.olap.server.http.httpExecute
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olap.schedule.DirectFile
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.BatchCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import org.apache.commons.fileupload.FileItem
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import org.apache.commons.fileupload.servlet.ServletFileUpload

/**
 * One instance wraps a single HttpOlapServer, and every handler works against that same server
 * object.
 */
@Path("/httpolap")
class CoreService(private val currentServer: HttpOlapServer) {

    //查询数据
    @POST
    @Path("/query")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun query(selectCommandInfo: SelectCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Query, function and computing share one shape: the JSON body becomes the command, and a
        // fixed closure object picks the executor.
        return httpExecute(selectCommandInfo, req, response, currentServer, CoreServiceQueryClosure)
    }

    //非查询类函数模式
    @POST
    @Path("/function")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun function(functionCommandInfo: FunctionCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(functionCommandInfo, req, response, currentServer, CoreServiceFunctionClosure)
    }

    //计算模式
    @POST
    @Path("/computing")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun computing(commandInfo: ComputingCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(commandInfo, req, response, currentServer, CoreServiceComputingClosure)
    }

    @POST
    @Path("/batch")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun batch(commandInfo: BatchCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Levels run in list order, and commands within a level run in order. Each command goes
        // through the same computing or updateMetadata handler as its own endpoint, reusing this
        // request and response.
        commandInfo.levels.forEach {
            it.commands.forEach { cmd ->
                when (cmd) {
                    is ComputingCommandInfo -> {
                        computing(cmd, req, response)
                    }
                    is MetadataCommandInfo -> {
                        updateMetadata(cmd, req, response)
                    }
                    else -> {
                        // An unsupported command stops the loop by throwing, and the commands
                        // before it in the batch have already been executed by then.
                        throw Res.getRuntimeException("Unsupported commandInfo : $cmd")
                    }
                }

            }
        }
        // The result of each handler is discarded, so the batch only reports "true" once every
        // command has returned without throwing.
        return "true"
    }

    //写入数据
    @POST
    @Path("/write")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun write(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The command is null, so whatever the write needs must come from the request itself,
        // which is declared as plain text.
        return httpExecute(null, req, response, currentServer, CoreServiceWriteClosure)
    }

    //元数据更新
    @POST
    @Path("/updateMetadata")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun updateMetadata(metadataCommand: MetadataCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Routing is by cube name only: the cube named olapTestCube gets
        // CoreServiceUpdateMetadataClosure, and every other name gets
        // CoreServiceUpdateMetadataClosure2.
        return when (metadataCommand.name) {
            //测试专用，特殊处理
            "olapTestCube" -> {
                httpExecute(metadataCommand, req, response, currentServer, CoreServiceUpdateMetadataClosure)
            }
            else -> {
                httpExecute(metadataCommand, req, response, currentServer, CoreServiceUpdateMetadataClosure2)
            }
        }

    }

    //备份
    @POST
    @Path("/backup")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun backup(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The command is built here with a fresh DirectFile, so no request body is parsed even
        // though JSON is declared.
        val command = BackupCommandInfo(DirectFile())
        return httpExecute(command, req, response, currentServer, { server, agency ->
            BackupCommandExecutor(
                server,
                agency
            )
        })
    }

    //新版备份 不传入参数与backup一致 传参则执行时增备份
    @POST
    @Path("/backup.v2")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun backupV2(commandInfo: BackupCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // A time of -1 means no time was given. For example, time = -1 with ignoreIds empty takes
        // the full backup path, like /backup. Any other time, or any ignored id even with time =
        // -1, switches to a TimeBackupCommandInfo that carries both values.
        if (commandInfo.time != -1L || commandInfo.ignoreIds.isNotEmpty()) {
            // 如果有参数则执行 timeBackup
            val timeBackupCommandInfo = TimeBackupCommandInfo(commandInfo.time, commandInfo.ignoreIds)
            return httpExecute(
                timeBackupCommandInfo,
                req,
                response,
                currentServer
            ) { server, agency -> TimeBackupCommandExecutor(server, agency) }
        }
        // The received BackupCommandInfo is passed on as is, with the same executor as the plain
        // backup endpoint.
        return httpExecute(commandInfo, req, response, currentServer) { server, agency -> BackupCommandExecutor(server, agency) }
    }

    //增量备份
    @POST
    @Path("/timeBackup")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun timeBackup(commandInfo: TimeBackupCommandInfo, @Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(commandInfo, req, response, currentServer, CoreServiceTimeBackupClosure)
    }

    //备份到OLAP中
    @POST
    @Path("/backupOlap")
    @Produces(MediaType.TEXT_PLAIN)
    fun backupOlap(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The command is null, so the executor works from the server, the request and the response
        // alone.
        return httpExecute(null, req, response, currentServer, { server, agency ->
            BackupOlapCommandExecutor(
                server,
                agency
            )
        })
    }

    @POST
    @Path("/recovery")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun recovery(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The body is parsed as multipart form data, and DiskFileItemFactory decides whether each
        // part is held in memory or on disk.
        val factory = DiskFileItemFactory()
        val upload = ServletFileUpload(factory)
        val items = upload.parseRequest(req)
        val param: ArrayList<FileItem> = arrayListOf()
        items.forEach { s ->
            param.add(s as FileItem)
        }
        // At least two parts are required, and only the second one (index 1) is read as the backup
        // data. Fewer parts raise IllegalArgumentException before any recovery starts.
        require(param.size > 1)
        val file = param[1].inputStream
        // The target cube comes from the cubeName header, not from the form.
        val command = RecoveryCommandInfo(req.getHeader("cubeName"), DirectFile())
        // Both servlet objects are wrapped so that the executor reads the uploaded part's stream
        // in place of the raw multipart body.
        return httpExecute(command, UploadFileRequest(file, req), HttpOlapResponse(response), currentServer, CoreServiceRecoveryClosure)
    }

    @POST
    @Path("/recovery.v2")
    fun recoveryV2(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        val json = req.getHeader("command")
        // Here the command arrives as JSON in the command header and is deserialized with the
        // shared Jackson mapper, and the request is passed on unwrapped.
        val command = JsonHelper.mapper.readValue(json, RecoveryCommandInfo::class.java)
        return httpExecute(command, req, response, currentServer, CoreServiceRecoveryV2Closure)
    }


    @POST
    @Path("/recoveryOlap")
    @Produces(MediaType.TEXT_PLAIN)
    fun recoveryOlap(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // Like backupOlap, no command is sent, and a fixed closure object picks the recovery
        // executor.
        return httpExecute(null, req, response, currentServer, CoreServiceRecoveryOlapClosure)
    }

    @POST
    @Path("/getBackupHistory")
    @Produces(MediaType.APPLICATION_JSON)
    fun getBackupHistory(@Context req: HttpServletRequest, @Context response: HttpServletResponse): Array<String> {
        // Read straight from the server's backupRecords without going through an executor or the
        // request.
        return currentServer.olapServer.backupRecords.toTypedArray()
    }

    @POST
    @Path("/addCrontabJobRule")
    @Produces(MediaType.TEXT_PLAIN)
    fun addCrontabJobRule(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        // The command is null, so the rule to add has to be taken from the request by the
        // executor.
        return httpExecute(null, req, response, currentServer, { server, agency ->
            AddJobCommandExecutor(
                server,
                agency
            )
        })
    }

    //删除备份作业规则
    @POST
    @Path("/deleteCrontabJobRule")
    @Produces(MediaType.TEXT_PLAIN)
    fun deleteCrontabJobRule(@Context req: HttpServletRequest, @Context response: HttpServletResponse): String {
        return httpExecute(null, req, response, currentServer, CoreServiceDeleteCrontabJobRuleClosure)
    }

    //获取备份作业规则列表
    @POST
    @Path("/getCrontabJobRuleList")
    @Produces(MediaType.APPLICATION_JSON)
    fun getCrontabJobRuleList(@Context req: HttpServletRequest, @Context response: HttpServletResponse): Array<CrontabJobRule> {
        // Returns an empty array when the server has no crontab job or when the job returns no
        // list.
        return currentServer.crontabJob?.getCrontabJobRuleList()?.toTypedArray() ?: arrayOf()

    }

    /**
     * Keeps the original request for everything else but overrides inputStream with the given
     * stream.
     */
    private class UploadFileRequest(override val inputStream: InputStream, req: HttpServletRequest) : HttpOlapRequest(req)
}
