/*
 * Lists the files under a requested directory for a download tree and returns them as JSON.
 * executeCore reads the directory property and asks a FileDownloader, built from the server's root
 * and database paths, for that directory's entries. It then serializes them with the shared
 * mapper. FileItemInfo shapes one tree node and adds HTML tags for its modification time and size.
 */
package kd.bos.olap.server.executor

import java.text.DecimalFormat

import kotlin.math.log10
import kotlin.math.pow

import kd.bos.olap.server.FileDownloader
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.replication.TimeUtil

class FileTreeCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    class FileItemInfo constructor(
        val text: String, val path: String, val lazyLoad: Boolean, modifyTime: Long, fileSize: Long, val nodes: Array<String> = arrayOf()
    ) {
        val tags: Array<String>

        companion object {
            private fun styleSpan(title: String, content: String): String {
                return "<span title='$title:$content'>$content</span>"
            }

            private fun readableFileSize(size: Long): String {
                if (size <= 0) return "0"
                val units = arrayOf("B", "K", "M", "G", "T")
                // Picks the 1024-power unit from a floored logarithm: for 1536 bytes,
                // log10(1536)/log10(1024) is about 1.06, giving group 1, and 1536/1024 formats as
                // 1.5K.
                val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
                return DecimalFormat("#,##0.##").format(size / 1024.0.pow(digitGroups.toDouble())) + units[digitGroups]
            }
        }

        /**
         * When both values are zero the node has no tags. Otherwise each tag is a span whose
         * tooltip repeats its label, and a zero size with a nonzero time shows 0B.
         */
        init {
            if(modifyTime == 0L && fileSize ==0L){
                tags = arrayOf()
            }else{
                val modifyTimeText = styleSpan("修改时间", TimeUtil.timeSdf.format(modifyTime))
                val fileSizeText = styleSpan("大小", if (fileSize == 0L) "0B" else readableFileSize(fileSize))
                tags = arrayOf(modifyTimeText, fileSizeText)
            }
        }
    }

    override fun getCommandStr(): String {
        return """{"type":"download.v1"}"""
    }

    override fun getAction(): String {
        return "olap:download"
    }

    override fun getCmdName(): String {
        return "HttpFileTreeCommandExecutor"
    }


    override fun executeCore(): String {
        val directory = olapAgency.request.getProperty("directory")
        val fileFileItemInfoItr=FileDownloader.createFileDownloader(currentServer.rootPath,currentServer.databasePath).getFiles(directory)
        val s = JsonHelper.mapper.writeValueAsString(fileFileItemInfoItr)
        return s
    }
}
