/*
 * Deletes a version folder, named by the versionKey request property, under the server root path.
 * It first checks that the folder resolves strictly inside the root and exists; otherwise a
 * localized runtime exception names the folder.
 */
package kd.bos.olap.server.executor

import java.io.File

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths

class DeleteVersionCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"deleteVersion.v1\"}"
    }

    override fun getAction(): String {
        return "olap:deleteVersion"
    }

    override fun executeCore(): String {
        val rootPath = currentServer.rootPath

        val versionKey = olapAgency.request.getProperty("versionKey")
        val versionFolderPath = Paths.get(rootPath, versionKey)
        val versionFolder = File(versionFolderPath.toString())
        if (!isInsideRoot(File(rootPath.toString()), versionFolder) || !versionFolder.exists()) {
            throw Res.getRuntimeException(Res.HttpDeleteVersionCommandExecutorException_1, versionFolder.name)
        }

        FileTool.deleteDir(versionFolder)
        return "true"
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. With root /data,
     * key ../etc gives /etc and is rejected, and a key resolving to /data itself is rejected.
     * Path.startsWith matches whole segments, so /data2 does not count as inside /data.
     */
    private fun isInsideRoot(rootFolder: File, folder: File): Boolean {
        val rootCanonical = rootFolder.canonicalFile.toPath()
        val folderCanonical = folder.canonicalFile.toPath()
        return folderCanonical != rootCanonical && folderCanonical.startsWith(rootCanonical)
    }
}
