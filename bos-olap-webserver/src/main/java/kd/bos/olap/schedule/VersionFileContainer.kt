/*
 * Keeps a map from cube name to version, saved as JSON in version.dat under the backup path. put
 * rewrites the whole file on every call, while get reads only memory. load must run first to see
 * versions saved earlier; if load is skipped, the first put overwrites the file with only the
 * entries made since construction.
 */
package kd.bos.olap.schedule

import java.io.File
import java.util.HashMap
import kd.bos.olap.tools.JsonHelper

/**
 * 立方体版本号，用于获取当前备份目录下是否需要备份
 */
class VersionFileContainer(backupPath: String) {
    private var versionFile: File = File("$backupPath/version.dat");
    private var versionMap = HashMap<String, String>()

    fun put(cubeName: String, version: String) {
        versionMap.put(cubeName, version)
        force(versionMap)
    }

    fun get(cubeName: String): String? {
        return versionMap.get(cubeName)
    }

    fun load(): Boolean {
        if (!versionFile.exists()) {
            // With no file, the in-memory map stays as it is.
            return false;
        }
        val o = JsonHelper.mapper.readValue(
            versionFile,
            HashMap<String, String>()::class.java
        ) as HashMap<String, String>;
        // Replaces the map instead of merging it, so entries put before load are dropped from
        // memory.
        versionMap = o;
        return true;
    }

    private fun force(value: HashMap<String, String>) {
        JsonHelper.mapper.writeValue(versionFile, value)
    }


    override fun toString(): String {
        // Prints as, for example, "{a=1,b=2,}", with a trailing comma before the closing brace.
        val result = StringBuilder("VersionFileContainer($versionFile):{")
        for ((k, v) in versionMap) {
            result.append("$k=$v,")
        }
        result.append('}')
        return result.toString()
    }
}
