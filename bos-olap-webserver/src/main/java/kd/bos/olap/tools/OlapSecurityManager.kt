/*
 * Authenticates HTTP Basic credentials against an in-memory Shiro security manager built from an
 * INI resource, whose users section maps a name to "password,roles" and whose roles section maps a
 * role to comma-separated permissions. Companion helpers decode the header, the password is turned
 * into a SHA-512 hex digest salted with the user name, and the digest is submitted to an IniRealm.
 * Session storage is off, so each call authenticates again. updateAndSaveIni rewrites the
 * resource, swaps the volatile config and installs a new realm, so later lookups and logins see
 * the new users.
 */
package kd.bos.olap.tools

import kd.bos.olap.server.security.auth.RetryLimitCache
import kd.bos.olap.server.security.auth.StatelessDefaultSubjectFactory
import org.apache.shiro.SecurityUtils
import org.apache.shiro.authc.IncorrectCredentialsException
import org.apache.shiro.authc.UnknownAccountException
import org.apache.shiro.authc.UsernamePasswordToken
import org.apache.shiro.authz.UnauthorizedException
import org.apache.shiro.config.Ini
import org.apache.shiro.crypto.hash.Sha512Hash
import org.apache.shiro.mgt.DefaultSecurityManager
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator
import org.apache.shiro.mgt.DefaultSubjectDAO
import org.apache.shiro.realm.text.IniRealm
import org.apache.shiro.session.mgt.DefaultSessionManager
import org.apache.shiro.subject.Subject
import org.apache.shiro.util.ThreadContext
import java.io.UnsupportedEncodingException
import java.util.Base64

/**
 * Shiro 安全认证管理类
 * @iniPath 配置文件资源路径
 * @adminHasSetPassword 登录前提示用户是否先行设置密码
 */
class OlapSecurityManager(private val iniPath: String) {
    companion object {
        const val ADMIN_ACCOUNT = "admin"
        const val ADMIN_ROLE = "admin"
        const val PROXY_ACCOUNT = "autoProxy"
        /**
         * Holds the admin, backup and proxy account names in one mutable set.
         */
        val specialUsers = mutableSetOf(ADMIN_ACCOUNT, "autoBackup", PROXY_ACCOUNT)

        private const val BASIC_PROTOCOL = "Basic "

        /**
         * A null header or any value without the exact "Basic " prefix, trailing space included,
         * gives false.
         */
        fun isBasicProtocol(protocol: String?): Boolean {
            return protocol?.startsWith(BASIC_PROTOCOL) ?: false
        }

        @Throws(UnsupportedEncodingException::class)
        fun getBasicAuthorizationHeaderValue(username: String, password: String): String {
            val authorizationHeader = "${username}:$password"
            return "$BASIC_PROTOCOL${getBase64String(authorizationHeader)}"
        }

        private fun getBase64String(str: String): String {
            val bs = Base64.getEncoder().encode(str.toByteArray())
            return bs.toString(Charsets.UTF_8)
        }

        @Throws(UnsupportedEncodingException::class)
        fun getUserNameAndPassWord(authorization: String): Pair<String, String> {
            // The caller must pass a value at least as long as the prefix, or substring throws;
            // the prefix text itself is not checked here.
            val baseCode: String = authorization.substring(BASIC_PROTOCOL.length)
            if (baseCode.isEmpty()) {
                throw UnauthorizedException(Res.HttpCommandExecutorException_1)
            }

            val bs = Base64.getDecoder().decode(baseCode.toByteArray())
            // The limit of 2 splits only at the first colon, so "a:b:c" yields user "a" and
            // password "b:c", and a password may contain colons.
            val values = bs.toString(Charsets.UTF_8).split(":", limit = 2)
            // A decoded value with no colon fails here with IllegalArgumentException.
            require(values.size == 2);
            return Pair(values[0], values[1])
        }

        /**
         * 如果密码长度为 128 则认为已经是 Shiro 加密；否则需要进行一次加密
         * @param userName 用户账号
         * @param oldPassword 用户密码
         */
        private fun getEncryptedPassword(userName: String, oldPassword: String) =
            if (oldPassword.length == 128) oldPassword
            else getEncryptionKey(userName, oldPassword)

        /**
         * 使用 Shiro 标准算法进行加密
         * @param username 用户名
         * @param password 密码
         */
        fun getEncryptionKey(username: String, password: String): String {
            // Hashes "username:password" with the user name as salt; Shiro renders the 64-byte
            // SHA-512 result as 128 hex characters, which is the length getEncryptedPassword
            // treats as already hashed.
            return Sha512Hash("$username:$password", username).toString()
        }

        fun checkAccount(name: String) {
            // Allows 3 to 16 characters: a letter or digit first, then letters, digits, "_" or
            // "-"; "ab" fails and "a_b" passes.
            val v = "^[a-zA-Z0-9][a-zA-Z0-9_-]{2,15}\$".toRegex().matches(name)
            if (!v) {
                throw Res.getRuntimeException(Res.ShiroHelperException_3)
            }
        }

        fun checkPassword(password: String) {
            // Requires 8 to 16 non-whitespace characters with at least one lowercase letter, one
            // uppercase letter and one digit; "Passw0rd" passes, "password1" fails for lack of an
            // uppercase letter.
            val v = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[\\S]{8,16}\$".toRegex().matches(password)
            if (!v) {
                throw Res.getRuntimeException(Res.ShiroHelperException_4)
            }
        }
    }

    /**
     * Set to false by init when the admin row has an empty password; while false, login(userName,
     * password) rejects every user.
     */
    var adminHasSetPassword = true

    val retryLimitCache = RetryLimitCache()

    /**
     * Volatile so a config swapped in by updateAndSaveIni is seen by other threads reading ini.
     */
    @Volatile
    private var iniConfig: Ini = Ini.fromResourcePath(iniPath)

    val ini: Ini
        get() = iniConfig

    private val defaultSecurityManager: DefaultSecurityManager = DefaultSecurityManager(IniRealm(iniConfig))

    init {
        (defaultSecurityManager.sessionManager as? DefaultSessionManager)?.setSessionValidationSchedulerEnabled(false)

        defaultSecurityManager.subjectFactory = StatelessDefaultSubjectFactory()

        // 关闭 Session 存储，实现无状态
        defaultSecurityManager.subjectDAO = DefaultSubjectDAO().apply {
            sessionStorageEvaluator = DefaultSessionStorageEvaluator().apply {
                isSessionStorageEnabled = false
            }
        }

        // 管理员账户密码为空时标记为未设置密码
        val users = iniConfig.getSection("users")
        // The row must contain a comma, i.e. a password part and at least one role; e.g. "admin =
        // ,admin" passes the check but marks the password as unset.
        val values = users.get(ADMIN_ACCOUNT)?.split(",", limit = 2)
        if (values?.size != 2) throw RuntimeException("shiro.ini 文件异常！")
        if (values[0].isEmpty()) adminHasSetPassword = false
    }

    /**
     * Reads a fresh copy from the resource, so callers can edit it without touching the live
     * config.
     */
    fun buildIni() : Ini = Ini.fromResourcePath(iniPath)

    fun updateAndSaveIni(newIni : Ini) {
        // Saving comes first, so if it throws, the live config and realm stay unchanged.
        IniWriter.save(newIni, iniPath)
        iniConfig = newIni
        // The realm captures the Ini it is built from, so a new one is needed for logins to see
        // the new users.
        defaultSecurityManager.setRealm(IniRealm(iniConfig))
    }

    /**
     * 使用 Basic Auth 处理登录
     * @param authorization Authorization 请求头的值
     * @param onlyAdmin 是否仅允许管理员角色登录
     */
    fun loginByAuthorization(authorization: String, onlyAdmin: Boolean = false): Subject {
        val user = login(authorization)
        if (onlyAdmin && !user.hasRole(ADMIN_ROLE)) {
            throw Res.getRuntimeException(Res.ShiroHelperException_1)
        }
        return user
    }

    /**
     * Admin always passes the role check. A value without the Basic prefix skips credential
     * checking and returns the subject Shiro binds to the current thread.
     */
    fun loginByRole(authorization: String, role: String): Subject {
        return if (isBasicProtocol(authorization)) {
            login(authorization).apply {
                if (!hasRole(ADMIN_ROLE) && !hasRole(role)) throw Res.getRuntimeException(Res.ShiroHelperException_5, role)
            }
        } else {
            SecurityUtils.getSubject()
        }
    }

    private fun login(authorization: String): Subject {
        // Refuses Basic logins while a thread-bound security manager exists.
        if (isBasicProtocol(authorization) && ThreadContext.getSecurityManager() != null) {
            // 存在全局 SecurityManager 说明 web.xml 中仍有 Shiro 配置
            throw RuntimeException("服务无法使用！请停止服务，确保服务配置文件 conf/web.xml 已删除 Shiro 相关配置，然后重启服务！")
        }

        if (authorization.isEmpty()) {
            // 当Authorization请求头的值为空
            throw UnauthorizedException(Res.HttpCommandExecutorException_4)
        }
        if (!authorization.startsWith("Basic ")) {
            // 当Authorization请求头的值格式不正确
            throw UnauthorizedException(Res.HttpCommandExecutorException_5)
        }

        val (userName, password) = getUserNameAndPassWord(authorization)
        // Only the Subject is returned; the digest half of the pair is dropped.
        return login(userName, password).first
    }

    fun login(userName: String, password: String): Pair<Subject, String> {
        if (!adminHasSetPassword) {
            throw Res.getRuntimeException(Res.ShiroHelperException_2)
        }
        // 对密码进行加密
        val encryptedPassword = getEncryptedPassword(userName, password)
        val token = UsernamePasswordToken(userName, encryptedPassword)
        try {
            // The realm compares this digest to the stored password, so the users section holds
            // digests rather than plain passwords.
            val currentUser = defaultSecurityManager.login(null, token)
            return Pair(currentUser, encryptedPassword)
        } catch (ex: Exception) {
            throw RuntimeException(
                when (ex) {
                    is UnknownAccountException -> Res.HttpCommandExecutorException_2
                    is IncorrectCredentialsException -> Res.HttpCommandExecutorException_2
                    else -> ex.message
                }
            )
        }
    }

    fun getPasswordByUserName(userName: String): String? {
        val userRow = getUserRowByUserName(userName)
        if (userRow != null) {
            // Rows are "password,roles"; an empty password part returns null, the same as a
            // missing user.
            val values = userRow.split(",", limit = 2)
            val passwordStr = values[0]
            if (passwordStr.isNotEmpty()) {
                return passwordStr
            }
        }
        return null
    }

    fun getRolesByUserName(userName: String): String? {
        val userRow = getUserRowByUserName(userName)
        if (userRow != null) {
            val values = userRow.split(",", limit = 2)
            // The whole remaining role list comes back as one comma-separated string, or null if
            // the row has no comma.
            return values.getOrNull(1)
        }
        return null
    }

    fun getUserRowByUserName(userName: String): String? {
        return ini.getSection("users").get(userName)
    }

    /**
     * Unknown or empty roles are skipped and duplicates are kept, e.g. roles a="x,y" and b="y"
     * give [x, y, y].
     */
    fun getPermissionsByRoles(roles: Array<String>): ArrayList<String> {
        val permissionList = arrayListOf<String>()
        val currentRoles = ini.getSection("roles")
        roles.forEach {
            val permission = currentRoles.get(it)
            if (!permission.isNullOrEmpty()) {
                permissionList.addAll(permission.split(","))
            }
        }
        return permissionList
    }

    fun getAutoProxyToken(): String {
        val userRow = ini.getSection("users").get(PROXY_ACCOUNT)
            ?: throw RuntimeException("error,not found proxy user.")
        val values = userRow.split(",", limit = 2)

        val password = values[0]
        if (password.isEmpty()) throw RuntimeException("error,proxy user password illegalArgument.")

        // The stored value is normally already a 128-character digest and is used as-is, so the
        // header carries the digest that login accepts unchanged.
        val encryptedPassword = getEncryptedPassword(PROXY_ACCOUNT, password)
        return getBasicAuthorizationHeaderValue(PROXY_ACCOUNT, encryptedPassword)
    }
}
