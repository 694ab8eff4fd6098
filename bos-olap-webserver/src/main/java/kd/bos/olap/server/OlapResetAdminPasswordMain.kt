/*
 * Resets the admin password in the Shiro ini file used by the OLAP server, as an interactive
 * console tool. It runs only after the operator confirms the service is stopped, then reads the
 * admin entry from the users section. It keeps asking until a new password passes checkPassword,
 * then derives the stored key from "admin" and that password. The result, with the original roles
 * part, is written back to the same ini path it was read from.
 */
package kd.bos.olap.server

import kd.bos.olap.tools.IniWriter
import kd.bos.olap.tools.OlapSecurityManager
import org.apache.shiro.config.Ini

object OlapResetAdminPasswordMain {
    @JvmStatic
    fun main(args: Array<String>) {
        println(
            """
###########################################################
金蝶云苍穹多维数据库重置管理员（admin）密码工具
###########################################################""".trimIndent()
        )
        print("请确保当前多维数据库服务已停止\nY：多维数据库服务已停止，N：多维数据库服务未停止  （Y/N）:")
        val sure = readLine()
        // Any answer other than Y in any case, including end of input, exits without touching the
        // file.
        if (sure != null && sure.compareTo("Y", ignoreCase = true) == 0) {
            val ini = Ini.fromResourcePath(OlapPaths.current.getShiroIni())
            val users = ini.getSection("users")
            val admin: String = users["admin"]
                ?: throw RuntimeException("该服务中未设置管理员账号！")
            // Stored as "<encrypted password>,<roles>"; the roles part is kept as is
            val values = admin.split(",", limit = 2)
            // An entry without a comma, such as "abc", splits into one element and stops the tool
            // before any password prompt.
            require(values.size == 2)
            println("请输入新的管理员（admin)密码，包含 8-16 个字符，其中至少 1 个大写字母，1 个小写字母和 1 个数字：")
            while (true) {
                val newPassword = readLine()
                if (newPassword == null) {
                    println("密码输入不合法，请重新输入！")
                    continue
                }
                try {
                    // Rejection is signalled by an exception whose message is printed ahead of the
                    // retry hint.
                    OlapSecurityManager.checkPassword(newPassword)
                } catch (ex: Exception) {
                    println("${ex.message}请重新输入！")
                    continue
                }
                val encryptedPassword = OlapSecurityManager.getEncryptionKey("admin", newPassword)
                // Only the admin entry changes; the whole loaded ini is then saved over the path
                // it came from.
                users.put("admin", "$encryptedPassword,${values[1]}")
                IniWriter.save(ini, OlapPaths.current.getShiroIni())
                println("重置管理员密码已完成，可以重启服务正常使用！")
                break
            }
        }
    }
}
