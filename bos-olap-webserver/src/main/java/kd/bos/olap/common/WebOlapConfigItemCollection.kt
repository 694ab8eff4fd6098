/*
 * Declares the web server's configuration items (log retention, ports, paths, HTTPS, plugins, temp
 * folder), each built on the shared WebParentOlapConfigItem parent. The items map gathers them by
 * name with the shared OlapConfigItems.items. Two plugin functions work on such a map:
 * getConfigItems returns the visible items as JSON, and setConfigItem checks for an admin, updates
 * one item and mirrors the change into the web XML file. The typed properties read and write the
 * item values directly. tempFolderPath reads rootPath's value while the instance is being built,
 * so rootPathConfigItem must stay declared above it.
 */
package kd.bos.olap.common

import java.io.File
import java.util.Locale
import java.util.ResourceBundle

import kd.bos.olap.server.OlapPaths
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigBoolTypeItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigIntTypeItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigLongTypeItem
import kd.bos.olapServer2.common.OlapConfigItem.OlapConfigStringTypeItem
import kd.bos.olapServer2.common.OlapConfigItems
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

import org.apache.shiro.SecurityUtils

class WebOlapConfigItemCollection {

    /**
     * Default 30 days, with 1 and 90 passed as the allowed bounds.
     */
    internal val retainDaysConfigItem = OlapConfigIntTypeItem("retainDays", 30,
        1, 90, WebParentOlapConfigItem)
    internal val minRetainFilesConfigItem = OlapConfigIntTypeItem("minRetainFiles", 30,
        1, 90, WebParentOlapConfigItem)
    internal val slowQueryTimeConfigItem = OlapConfigIntTypeItem("slowQueryTime", 1,
        1, Int.MAX_VALUE, WebParentOlapConfigItem)
    internal val maxPerformanceLogHistoryConfigItem = OlapConfigIntTypeItem("maxPerformanceLogHistory", 30,
        1, Int.MAX_VALUE, WebParentOlapConfigItem)
    internal val cleanReplicationBackupDayConfigItem = CleanReplicationBackupDayConfigItem()

    /**
     * saveToFile = false is passed here, as it is for rootPath, databasePath, plugins and the TCP
     * settings.
     */
    internal val portConfigItem = OlapConfigIntTypeItem("port", 8080,
        10, 65535, WebParentOlapConfigItem, saveToFile = false)

    internal val rootPathConfigItem = OlapConfigStringTypeItem("rootPath",
        System.getProperty("user.dir"), WebParentOlapConfigItem,
        saveToFile = false)

    /**
     * The null default is replaced by defaultValueGetter, which joins rootPath with "database"
     * when called, so a rootPath of /opt/olap yields /opt/olap/database.
     */
    internal val dataBasePathConfigItem = OlapConfigStringTypeItem("databasePath", null,
        WebParentOlapConfigItem, saveToFile = false,
        defaultValueGetter = { Paths.get(rootPathConfigItem.value, "database").toString()})

    internal val commandConfigItem = OlapConfigStringTypeItem("command", "",
        WebParentOlapConfigItem, updateControl = false)

    internal val intervalConfigItem = OlapConfigIntTypeItem("interval", 0,
        0, Int.MAX_VALUE, WebParentOlapConfigItem, updateControl = false)

    internal val timeUnitConfigItem = OlapConfigStringTypeItem("timeUnit", "",
        WebParentOlapConfigItem, updateControl = false)

    // 自动选主
    internal val autoMasterNodeConfigItem = OlapConfigBoolTypeItem(
        "autoMasterNode", true, WebParentOlapConfigItem)

    // HTTP模式
    internal val httpsEnabledConfigItem = OlapConfigIntTypeItem(
        "enableHttps", 0,  0, 2, WebParentOlapConfigItem, false)

    /**
     * Once enableHttps has a lastValue, the default follows it: 0 gives "http", 1 gives "https", 2
     * gives "http&https". Any other value, or no lastValue, makes the getter return null.
     */
    internal val httpsModeConfigItem = OlapConfigStringTypeItem("Https_Mode", "http",
        WebParentOlapConfigItem,
            defaultValueGetter = {
               if (httpsEnabledConfigItem.lastValue != null) {
                   when (httpsEnabledConfigItem.value) {
                       0 -> "http"
                       1 -> "https"
                       2 -> "http&https"
                       else -> null
                   }
               } else null
            })

    internal val keyStorePathConfigItem = OlapConfigStringTypeItem(
        "Https_KeyStorePath", "keystore.p12", WebParentOlapConfigItem)

    internal val keyStorePasswordConfigItem = OlapConfigStringTypeItem(
        "Https_KeyStorePassword", "keystore", WebParentOlapConfigItem)

    internal val pluginsConfigItem = OlapConfigStringTypeItem("plugins", "",
        WebParentOlapConfigItem, saveToFile = false)

    // tempdb设置项
    internal val tempFolderPathConfigItem = OlapConfigStringTypeItem(
        "tempFolderPath", Paths.get(rootPathConfigItem.value,"tempdb")
            .toAbsolutePath().toString(), WebParentOlapConfigItem)

    internal val tcpPortConfigItem = OlapConfigIntTypeItem("tcpPort", -1,
        10, 65535, WebParentOlapConfigItem, saveToFile = false)

    internal val maxConnectSizeConfigItem = OlapConfigIntTypeItem("maxConnectSize", 512,
        1, 65535, WebParentOlapConfigItem, saveToFile = false)

    /**
     * Long-typed item, default 15 with bounds 15 to 65535, so the default is also the minimum.
     */
    internal val readerIdleTimeConfigItem = OlapConfigLongTypeItem("readerIdleTime", 15L,
        15L, 65535L, WebParentOlapConfigItem, saveToFile = false)

    /**
     * Keeps its raw value in its own field instead of a typed base item, and clamps it only when
     * read.
     */
    class CleanReplicationBackupDayConfigItem : OlapConfigItem(WebParentOlapConfigItem) {
        private companion object {
            private const val minDay = 14
            private const val maxDay = 1825
        }

        // Starts at minDay, so an item that was never updated reads 14.
        private var _cleanReplicationBackupDay : Int = minDay
        // 负数统一为-1，其余值限制在minDay与maxDay之间
        var cleanReplicationBackupDay : Int
            get(){
                // Negatives read as -1, values up to 14 read as 14, and values above 1825 read as
                // 1825. For example, a stored 5 reads 14, 400 reads 400 and 2000 reads 1825.
                return if (_cleanReplicationBackupDay < 0) {
                    -1
                } else if (_cleanReplicationBackupDay <= minDay) {
                    minDay
                } else if (_cleanReplicationBackupDay <= maxDay) {
                    _cleanReplicationBackupDay
                } else maxDay
            }
            set(value) {
                // Only negatives are changed on write: -7 is stored as -1. Other values are stored
                // unclamped and limited by the getter.
                _cleanReplicationBackupDay = if (value < 0) -1 else value
            }

        private fun resetCleanReplicationBackupDay()
        {
            cleanReplicationBackupDay = minDay
        }

        override val name: String
            get() = "cleanReplicationBackupDay"

        // A null or non-numeric string such as "abc" resets the value to 14, while "30" stores 30.
        override fun updateCore(newValue: String?) {
            val intValue = newValue?.toIntOrNull()
            if (intValue == null) {
                resetCleanReplicationBackupDay()
            } else {
                cleanReplicationBackupDay = intValue
            }
        }
    }

    /**
     * Lists the configuration items of the map it was built with, as one JSON string.
     */
    class GetConfigItemsFunctionExecutor
        (private val items : Map<String, OlapConfigItem>) : PluginFunctionExecutor() {
        override val name: String
            get() = "getConfigItems"
        override val description: String
            get() = Res.GetConfigItemsFunctionExecutor_description

        override fun execute(olapContext: OlapWorkspacePluginContext,
                             cubeContext: CubeWorkspacePluginContext?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {
            // Hidden items are left out, and the rest are ordered with ConfigItemNameComparator
            // before serialization.
            val items = items.values.filter { e -> e.visible } .
                sortedWith(ConfigItemNameComparator())
            val result = PropertyBag()
            // The whole list becomes a single JSON string under the "result" key, matching the
            // "json" result declared in getFunctionInfo.
            val s = JsonHelper.mapper.writeValueAsString(items)
            result.set("result", s)
            return result
        }
        override fun getFunctionInfo(): FunctionInfo {
            return FunctionInfo(name, description, true, false)
                .addResult(FunctionInfo.ResultItem("result", null, "json"))
        }
    }

    /**
     * Changes one configuration item in memory and in the web XML file. Only callers with the
     * admin role may use it.
     */
    class SetConfigItemFunctionExecutor
        (private val items : Map<String, OlapConfigItem>) : PluginFunctionExecutor() {
        override val name: String
            get() = "setConfigItem"
        override val description: String
            get() = Res.SetConfigItemFunctionExecutor_description

        override fun execute(olapContext: OlapWorkspacePluginContext,
                             cubeContext: CubeWorkspacePluginContext?, parameters: ImmutablePropertyBag): ImmutablePropertyBag {

            // 修改配置项需要管理员角色
            val subject = SecurityUtils.getSubject()
            // Both checks run before any parameter is read, so an unauthorised call changes
            // nothing.
            if (subject == null) {
                throw RuntimeException("尚未登录,请先登录！")
            }
            if (!subject.hasRole("admin")) {
                throw RuntimeException("管理员才有修改配置项权限！")
            }

            val result = PropertyBag()
            // A missing name parameter fails this String cast. The lowercase plus the ignore-case
            // comparison below make the lookup case-insensitive.
            val name = (parameters["name"] as String).lowercase(Locale.ROOT)
            // Linear scan over the values, matching each item's own name rather than the map key.
            val targetItem = items.values.firstOrNull { e->
                e.name.equals(name, true)
            }

            if (targetItem == null) {
                throw RuntimeException("未找到配置项！可以通过getConfigItems获得配置项名称清单")
            } else {
                // A missing or blank value becomes null, which the item update and the XML step
                // both treat as removing the user value.
                var value = parameters["userDefinedValue"] as String?
                if (value == null || value.isBlank()) {
                    value = null
                } else {
                    // Line breaks are rejected before anything is changed, so neither the item nor
                    // the XML file is touched. The same applies to values over 512 characters.
                    if (value.contains('\r') || value.contains('\n')) {
                        throw RuntimeException("配置中包含非法字符！")
                    }
                    if (value.length > 512) {
                        throw RuntimeException("不支持过长的字符串配置！")
                    }
                }
                // The in-memory item is updated before the XML file is written. If a later XML
                // step throws, the new value stays in effect in memory.
                targetItem.update(value)
                val s = JsonHelper.mapper.writeValueAsString(targetItem)
                result.set("result", s)
                val file = File(OlapPaths.current.getWebXml())
                val filePath = file.path
                // Reads the existing key/value pairs so the code can decide between updating,
                // deleting and adding an entry.
                val cfgPairs = XmlTool.getConfigPairs(filePath)

                // 更新xml文件
                if (cfgPairs.containsKey(targetItem.name)) {
                    // The key already exists in the file: a value overwrites it, and null deletes
                    // it.
                    if (value != null) {
                        XmlTool.findByKeyAndUpdateValue(filePath, targetItem.name, value)
                    } else {
                        XmlTool.findByKeyAndDeleteItem(filePath, targetItem.name)
                    }
                } else {
                    // When the key is absent and the value is null, nothing is written, because
                    // the file already holds no user value.
                    if (value != null) {
                        // The new entry is keyed with the name parameter as the caller spelled it.
                        XmlTool.addContextParameterItem(filePath, parameters["name"] as String, value)
                    }
                }
            }

            return result
        }

        override fun getFunctionInfo(): FunctionInfo {
            val functionInfo = FunctionInfo(name, description, true, false)
            functionInfo.addResult(FunctionInfo.ResultItem("result", null, "json"))
            functionInfo.addParameter(FunctionInfo.ParameterItem("name",
                "配置项名称，可以通过getConfigItems获得配置项名称清单", "string"))
            functionInfo.addParameter(FunctionInfo.ParameterItem("userDefinedValue",
                "配置值,不填写则为缺省值", "string"))
            return functionInfo
        }
    }

    /**
     * Shared parent of every item in this class. It has an empty name and supplies
     * Res.currentBundle as the resource bundle.
     */
    object WebParentOlapConfigItem : OlapConfigItem() {
        override val name: String
            get() = ""

        /**
         * Stores nothing, so an update on the parent has no effect.
         */
        override fun updateCore(newValue: String?) {}

        override fun getRes(): ResourceBundle {
            return Res.currentBundle
        }
    }

    /**
     * This property and the ones below read and write the backing item's value.
     */
    var retainDays: Int
        get() = retainDaysConfigItem.value
        set(value) {
            retainDaysConfigItem.value = value
        }

    var minRetainFiles: Int
        get() = minRetainFilesConfigItem.value
        set(value) {
            minRetainFilesConfigItem.value = value
        }

    var command: String
        get() = commandConfigItem.value
        set(value) {
            commandConfigItem.value = value
        }

    var dataBasePath: String
        get() = dataBasePathConfigItem.value
        set(value) {
            dataBasePathConfigItem.value = value
        }

    internal var maxPerformanceLogHistory: Int
        get() = maxPerformanceLogHistoryConfigItem.value
        set(value) {
            maxPerformanceLogHistoryConfigItem.value = value
        }

    /**
     * Goes through the clamping getter and the negative-normalising setter of
     * CleanReplicationBackupDayConfigItem.
     */
    internal var cleanReplicationBackupDay: Int
        get() = cleanReplicationBackupDayConfigItem.cleanReplicationBackupDay
        set(value) {
            cleanReplicationBackupDayConfigItem.cleanReplicationBackupDay = value
        }

    internal var plugins : String
        get() = pluginsConfigItem.value
        set(value) {
            pluginsConfigItem.value = value
        }

    /**
     * Keyed by each item's name. For a duplicate name, the later put wins.
     */
    val items: Map<String, OlapConfigItem> = HashMap<String, OlapConfigItem>().apply {
        listOf(
            retainDaysConfigItem,
            minRetainFilesConfigItem,
            slowQueryTimeConfigItem,
            maxPerformanceLogHistoryConfigItem,
            cleanReplicationBackupDayConfigItem,
            autoMasterNodeConfigItem,
            rootPathConfigItem,
            dataBasePathConfigItem,
            commandConfigItem,
            intervalConfigItem,
            timeUnitConfigItem,
            portConfigItem,
            tcpPortConfigItem,
            maxConnectSizeConfigItem,
            readerIdleTimeConfigItem,
            pluginsConfigItem,
            httpsEnabledConfigItem,
            httpsModeConfigItem,
            keyStorePathConfigItem,
            keyStorePasswordConfigItem,
            tempFolderPathConfigItem
        ).forEach { e -> put(e.name, e) }
        // Added last, so a shared item with the same name as a web item replaces it in this map.
        putAll(OlapConfigItems.items)
    }

}
