/*
 * Checks web.xml's modification time each time the workspace context raises its collecting event.
 * When that time has changed, it re-reads the file's config pairs and pushes changed values into
 * the refreshable config items. Failures are logged per item, so one bad value does not stop the
 * others. The event handler catches every exception.
 */
package kd.bos.olap.schedule

import java.io.File
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.server.OlapPaths
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.LoggerFactory

/**
 * 动态更新web.xml参数
 */
class RefreshContextPlugin(context: OlapWorkspacePluginContext, private val webOlapConfigItems: WebOlapConfigItemCollection) : OlapWorkspacePlugin(context) {
    private val logger = LoggerFactory.getLogger(this::class.java.simpleName)
    private val webXmlFile = File(OlapPaths.current.getWebXml())
    /**
     * Taken at construction, so the first event does not reload a file that has not changed.
     */
    private var lastModified: Long = webXmlFile.lastModified()

    init {
        context.collecting += { _, _ ->
            try {
                refreshContext()
            } catch (ex: Exception) {
                logger.error(ex.message, ex)
            }
        }
    }

    private fun refreshContext() {
        val modifyTime = webXmlFile.lastModified()
        // Any difference triggers a reload, including a time that moves backwards or drops to 0
        // when the file is missing.
        if (lastModified != modifyTime) {
            // Stored before parsing, so a file that fails to parse is not retried until its time
            // changes again.
            lastModified = modifyTime
            val path = webXmlFile.path
            val hashMap = XmlTool.getConfigPairs(path)
            webOlapConfigItems.items.keys.forEach {
                // Null when web.xml has no such key; null still counts as a new value and is
                // passed to update.
                val newValue = hashMap[it]
                val olapConfigItem = webOlapConfigItems.items[it]
                if (olapConfigItem == null) {
                    logger.warn("web.xml not exist $it")
                    return@forEach
                }
                if (olapConfigItem.refreshEnabled && olapConfigItem.lastValue != newValue) {
                    val lastValue = olapConfigItem.lastValue;
                    try {
                        olapConfigItem.update(newValue)
                        logger.info("web.xml had been updated $it:$lastValue -> $newValue")
                    } catch (e: Throwable) {
                        logger.error("web.xml update $it:$lastValue -> $newValue error", e)
                    }
                }
            }
        }
    }
}
