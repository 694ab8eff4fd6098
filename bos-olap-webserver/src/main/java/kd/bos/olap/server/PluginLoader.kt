/*
 * Turns a comma-separated list of class names into workspace plugin instances by reflection.
 * getPlugins splits the list and shares one servlet-backed property map across all entries, and
 * getPlugin loads each class, picks a constructor and checks the result's type. Blank and
 * "//"-prefixed entries yield null. Failures raised as exceptions are printed, logged and also
 * yield null, so getPlugins keeps only the plugins that were created.
 */
package kd.bos.olap.server

import java.lang.reflect.Constructor
import javax.servlet.ServletContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.LoggerFactory

class PluginLoader {


    fun getPlugins(pluginStrings: String, pluginContext: OlapWorkspacePluginContext, servletContext: ServletContext): Array<OlapWorkspacePlugin> {
        if (pluginStrings.isBlank())
            return arrayOf()
        // Pieces are not trimmed. For example, "a,,b" gives an empty middle piece that getPlugin
        // skips, and " b" is looked up with its leading space.
        val plugins = pluginStrings.split(',')
        val result = arrayListOf<OlapWorkspacePlugin>()
        // The map reads init parameters only when a plugin asks for a key, so every plugin sees
        // the same live servlet context.
        val properties = WrapMap(servletContext)
        for (p in plugins) {
            val plugin = getPlugin(p, pluginContext, properties)
            if (plugin != null) {
                result.add(plugin)
            }
        }
        return result.toTypedArray()
    }

    private fun getPlugin(pluginClassName: String, pluginContext: OlapWorkspacePluginContext, properties: Map<String, String>): OlapWorkspacePlugin? {
        try {
            if (pluginClassName.isBlank()) {
                return null
            }
            // "//com.x.P" disables that entry and prints "com.x.P" with the two slashes dropped.
            if (pluginClassName.startsWith("//")) {
                println("plugin disabled: ${pluginClassName.substring(2)}")
                return null
            }
            val cc = Class.forName(pluginClassName)
            val ctrItems = cc.constructors
            var ctr1: Constructor<*>? = null
            var ctr2: Constructor<*>? = null
            // Records the first two-argument match and the first one-argument match. After a
            // constructor is taken as ctr1, return@forEach skips the ctr2 test for that
            // constructor only.
            ctrItems.forEach { ctr ->
                if (ctr1 == null) {
                    if (isCtr1(ctr)) {
                        ctr1 = ctr
                        return@forEach
                    }
                }
                if (ctr2 == null) {
                    if (isCtr2(ctr)) {
                        ctr2 = ctr
                    }
                }
            }
            var plugin: Any? = null
            // The two-argument form wins even when a one-argument constructor appears earlier in
            // the array.
            if (ctr1 != null) {
                plugin = ctr1?.newInstance(pluginContext, properties)
            } else if (ctr2 != null)
                plugin = ctr2?.newInstance(pluginContext)

            // A null here means neither constructor shape was found.
            if (plugin == null) {
                throw RuntimeException("not found constructor.(context: OlapWorkspacePluginContext,properties : Map<string,string>) or (context: OlapWorkspacePluginContext)")
            }
            if (plugin is OlapWorkspacePlugin) {
                println("plugin enabled : $pluginClassName")
                return plugin
            }
            // Reached when the class has a suitable constructor but the new object does not
            // implement OlapWorkspacePlugin.
            throw RuntimeException("$pluginClassName not is OlapWorkspacePlugin.")
        } catch (classNotFound: ClassNotFoundException) {
            println("plugin error   : $pluginClassName . not found jar file.")
            logger.warn("Loading plugin $pluginClassName error:", classNotFound)
        } catch (ex: Exception) {
            println("plugin error   : $pluginClassName , ${ex.message}")
            logger.warn("Loading plugin $pluginClassName error:", ex)
        }
        return null
    }

    private fun isCtr1(ctr: Constructor<*>): Boolean {
        val pt = ctr.parameterTypes
        if (pt.size != 2) {
            return false
        }
        if (pt[0] != OlapWorkspacePluginContext::class.java)
            return false
        // This is an exact class match, so the second parameter must be declared as Map; a HashMap
        // or other subtype parameter is not accepted.
        if (pt[1] != Map::class.java)
            return false

        return true
    }

    private fun isCtr2(ctr: Constructor<*>): Boolean {
        val pt = ctr.parameterTypes
        if (pt.size != 1) {
            return false
        }
        if (pt[0] != OlapWorkspacePluginContext::class.java)
            return false
        return true
    }

    private val logger = LoggerFactory.getLogger(PluginLoader::class.java)!!

    // Read-only view that resolves plugin properties from "plugin-"-prefixed servlet init parameters
    private class WrapMap(private val servletContext: ServletContext) : Map<String, String> {
        override val entries: MutableSet<MutableMap.MutableEntry<String, String>>
            get() = throw NotImplementedError()
        override val keys: MutableSet<String>
            get() = throw NotImplementedError()
        override val size: Int
            get() = throw NotImplementedError()
        override val values: MutableCollection<String>
            get() = throw NotImplementedError()

        override fun containsKey(key: String): Boolean {
            throw NotImplementedError()
        }

        override fun containsValue(value: String): Boolean {
            throw NotImplementedError()
        }

        /**
         * For example, key "timeout" reads init parameter "plugin-timeout"; an absent parameter
         * gives null.
         */
        override operator fun get(key: String): String? {
            return servletContext.getInitParameter("plugin-$key")
        }

        /**
         * Reports non-empty without consulting the servlet context.
         */
        override fun isEmpty(): Boolean {
            return false
        }
    }
}
