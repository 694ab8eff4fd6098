/*
 * Streams a set of server files to the client as one zip attachment. The request body holds a JSON
 * array of paths, and executeCore builds the archive name and sets the download header. It then
 * hands the paths and the response stream to a FileDownloader built from the server's root and
 * database paths.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kd.bos.olap.server.FileDownloader
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res

class DownloadCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return """{"type":"download.v1"}"""
    }

    override fun getAction(): String {
        return "olap:download"
    }

    override fun getCmdName(): String {
        return "HttpDownloadCommandExecutor"
    }

    override fun executeCore(): String {
        val fileList:List<String>  = JsonHelper.mapper.readValue(olapAgency.request.inputStream, List::class.java) as  List<String>
        if(fileList.isNotEmpty()){
            // The archive name is the first path's last segment plus today's date, so
            // ["/data/cube1", ...] gives cube1_<yyyy-MM-dd>.zip.
            val zipName = File(fileList[0]).name +"_"+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))+".zip"
            olapAgency.response.setProperty("Content-Disposition","attachment;filename=$zipName")
            FileDownloader.createFileDownloader(currentServer.rootPath,currentServer.databasePath).downloadFiles(fileList, olapAgency.response.outputStream)
            return "true"
        }else{
            throw RuntimeException(Res.httpDownloadCommandExecutorException_1)
        }
    }
}
