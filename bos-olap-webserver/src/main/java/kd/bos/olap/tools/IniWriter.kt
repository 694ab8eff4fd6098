/*
 * Writes each section of a Shiro Ini to a file as a bracketed header followed by its name = value
 * lines.
 */
package kd.bos.olap.tools

import org.apache.shiro.config.Ini
import java.io.BufferedWriter
import java.io.FileWriter

/**
 * 自定义的INI输出器
 *
 */
object IniWriter {
    /**
     * 保存INI配置到指定文件中
     * @param iniSource 要输出的INI源
     * @param file 要保存到的文件
     */
    fun save(iniSource: Ini, file: String) {
        // FileWriter overwrites any existing file, and use closes the writer even when a write
        // fails.
        BufferedWriter(FileWriter(file)).use { writer ->
            for ((sectionName, section) in iniSource) {
                writer.append("[$sectionName]").appendln()
                for ((name, value) in section) {
                    writer.append("$name = $value").appendln()
                }
            }
        }
    }
}
