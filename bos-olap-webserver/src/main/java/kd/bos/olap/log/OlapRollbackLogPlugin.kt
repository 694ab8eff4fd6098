/*
 * Keeps an append-only rollback log for each cube, in rollback.log inside that cube's directory
 * under rootPath. The workspace plugin makes one cube plugin per cube. Both plugins report the
 * same key. Each write adds one line, "id#timestamp". The file stream is opened on the first write
 * and closed only if it was opened.
 */
package kd.bos.olap.log

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.TimeUtil
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class OlapRollbackLogPlugin(private val rootPath: String, pluginContext: OlapWorkspacePluginContext) :
    OlapWorkspaceBasicPlugin<OlapRollbackLogPlugin.CubeRollbackLogPlugin>(pluginContext, true) {

    companion object {
        /**
         * This class object is the key for both cubePluginKey and the cube plugin's key, which
         * links each cube plugin to this workspace plugin.
         */
        private val pluginKey: Class<OlapRollbackLogPlugin> = OlapRollbackLogPlugin::class.java
        const val rollbackLogName = "rollback.log"
    }

    override val cubePluginKey: Any
        get() = pluginKey

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeRollbackLogPlugin {
        val cubePath = Paths.get(rootPath, context.cubeName)
        // The directory must already exist, because nothing here creates it. The log file itself
        // is created on the first write.
        if (!cubePath.toFile().exists()) {
            throw Res.getIOException("回滚日志目录不存在")
        }
        return CubeRollbackLogPlugin(context, Paths.get(cubePath.toString(), rollbackLogName).toString())
    }

    class CubeRollbackLogPlugin(pluginContext: CubeWorkspacePluginContext, private val logPath: String)
        : CubeWorkspacePlugin(pluginContext), Closeable {
        /**
         * Append mode keeps earlier entries. Because the stream is lazy, no file is opened until a
         * write happens.
         */
        private val output = lazy { FileOutputStream(File(logPath), true) }
        override val key: Any
            get() = pluginKey


        /**
         * Synchronized so that lines written at the same time from several threads to one cube's
         * log do not interleave.
         */
        @Synchronized
        fun write(rollbackID: Long) {
            output.value.write("$rollbackID#${TimeUtil.toDateString(System.currentTimeMillis(), TimeUtil.timeSdf)}\n"
                .toByteArray())
        }

        override fun close() {
            // Skips opening the file only to close it when nothing was ever written.
            if (output.isInitialized()) {
                output.value.close()
            }
        }
    }

    fun write(cubeName: String, rollbackID: Long) {
        // Ids of zero or below are ignored, so write(cube, 0) logs nothing.
        if (rollbackID > 0) {
            // If no cube plugin is returned, the entry is dropped without notice.
            getOrCreateCubePlugin(cubeName)?.write(rollbackID)
        }
    }
}
