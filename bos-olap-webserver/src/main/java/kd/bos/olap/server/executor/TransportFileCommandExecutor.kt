/*
 * Stores an uploaded cube backup file in the server's redo directory under the requested fileName.
 * Servers whose isNoneNode is true are refused, and so is any name that is not a bare file name.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import java.nio.file.Paths

/**
 *@description: 上传立方体备份文件
 */
class TransportFileCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    /**
     * Read at construction, so the same value appears in the command string and is checked in
     * executeCore.
     */
    val fileName=olapAgency.request.getProperty("fileName")
    override fun getCommandStr(): String = "{\"type\":\"transportFile.v1\",\"cubeName\":$cubeName,\"fileName\":\"$fileName\"}"
    override fun getAction(): String = "olap:download"

    override fun executeCore(): String {
        if(server.isNoneNode){
            throw RuntimeException("not support current server.")
        }
        if (!isPlainFileName(fileName)) {
            throw RuntimeException("invalid fileName: $fileName")
        }
        FileTool.writeBackupFileToRedoDir(olapAgency.request.inputStream,server.redoPath,fileName)
        return "true"
    }

    private fun isPlainFileName(name: String?): Boolean {
        if (name.isNullOrEmpty() || name == "." || name == ".." || name.contains('/') || name.contains('\\')) {
            return false
        }
        // The name must also equal its own last path element, so a name the platform parses into
        // more than one element is refused.
        return Paths.get(name).fileName?.toString() == name
    }
}
