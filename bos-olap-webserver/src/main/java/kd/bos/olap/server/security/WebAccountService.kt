/*
 * Serves the web console's account endpoints over JAX-RS: a logged-in user changes their own
 * password, and an admin lists, adds, deletes and edits ordinary accounts. Each value in the ini
 * users section holds an encrypted password, optionally followed by a comma and the roles. Every
 * write reads that section, changes one value and saves it back through updateAndSaveIni while
 * holding the securityManager monitor. Every endpoint body runs inside UserLogger.record, and the
 * companion's savePassword and createToken are shared with WebAnonymousService.
 */
package kd.bos.olap.server.security

import java.util.UUID
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Consumes
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.OlapUserInfo
import kd.bos.olap.server.security.auth.TokenBuilder
import kd.bos.olap.server.security.auth.TokenResult
import kd.bos.olap.server.security.log.UserLogger
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import org.apache.shiro.SecurityUtils
import org.apache.shiro.config.Ini
import org.apache.shiro.subject.Subject

/**
 * web控制台的账号接口，操作者是 LoginAuthFilter 认证过的当前用户（Shiro subject）
 */
@Path("/account")
class WebAccountService(olapServer: HttpOlapServer) {
    private val securityManager: OlapSecurityManager = olapServer.securityManager
    private val authSecurityManager: OlapAuthSecurityManager = olapServer.authSecurityManager
    /**
     * Writes the per-request success or failure log used by the record wrapper at the end of this
     * file.
     */
    private val userLogger = UserLogger(authSecurityManager)

    /**
     * 修改密码（自己修改自己用），newPassword不能为空
     *
     * @param oldPassword
     * 原来密码
     * @param newPassword
     * 新密码
     * @return 按新密码签发的令牌（原令牌随密码修改而失效）
     */
    @POST
    @Path("/modifyPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun modifyPassword(
        @Context request: HttpServletRequest,
        @HeaderParam("oldPassword") oldPassword: String,
        @HeaderParam("newPassword") newPassword: String
    ): TokenResult = userLogger.record(request) {
        // The name comes from the caller's own token, so a user can change only their own
        // password; there is no special-account check here.
        val userName = getCurrentUserName(getCurrentUser())
        if (newPassword.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        // The new password is validated before the old one is checked, so a malformed new password
        // fails without any login attempt.
        OlapSecurityManager.checkPassword(newPassword)
        val user = try {
            // Logging in with the old password verifies it; any RuntimeException from login is
            // reported as AccountServiceException_3 instead of its own message.
            securityManager.login(userName, oldPassword).first
        } catch (e: RuntimeException) {
            throw Res.getRuntimeException(Res.AccountServiceException_3)
        }
        try {
            val encryptedPassword = savePassword(securityManager, userName, newPassword)
            // The token is signed from the new encrypted password, so the caller gets a working
            // token in the same response.
            createToken(securityManager, authSecurityManager, userName, encryptedPassword, request.remoteAddr, false)
        } finally {
            // The subject opened by the verifying login is logged out whether saving and token
            // creation succeed or not.
            user.logout()
        }
    }

    /**
     * 增加某个普通账号
     *
     * @param newUserName
     * 新用户名
     * @param newPassword
     * 新密码
     * @param roles
     * 角色（可以为空，如果不为空可以有多个逗号分隔），角色必须是存在的，否则会报错
     */
    @POST
    @Path("/addNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun addNormalAccount(
        @Context request: HttpServletRequest,
        @HeaderParam("newUserName") newUserName: String,
        @HeaderParam("newPassword") newPassword: String,
        @HeaderParam("roles") roles: String
    ): Boolean = userLogger.record(request) {
        checkAdmin()
        if (newUserName.length == 0 || newPassword.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        OlapSecurityManager.checkAccount(newUserName)
        OlapSecurityManager.checkPassword(newPassword)
        // Holding the same monitor as savePassword and the other writers makes the duplicate check
        // and the save one step, so two requests can't both add the same name or overwrite each
        // other's changes.
        synchronized(securityManager) {
            val ini = securityManager.buildIni()
            val userSession = ini.getSection("users")
            if (userSession.get(newUserName) != null) {
                throw Res.getRuntimeException(Res.AccountServiceException_4, newUserName)
            }
            val encryptedPassword = OlapSecurityManager.getEncryptionKey(newUserName, newPassword)
            // The stored value is the encrypted password alone, or e.g. "<encrypted>,r1,r2" for
            // roles r1,r2; roles are checked only when given.
            if (roles.length == 0) {
                userSession.put(newUserName, encryptedPassword)
            } else {
                checkRoles(ini, roles)
                userSession.put(newUserName, "$encryptedPassword,$roles")
            }
            securityManager.updateAndSaveIni(ini)
        }
        true
    }

    /**
     * 获取所有普通账号（不含特殊账号）以及其角色信息
     */
    @POST
    @Path("/getNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun getNormalAccount(@Context request: HttpServletRequest): Map<String, String> = userLogger.record(request) {
        checkAdmin()
        val userSession = securityManager.ini.getSection("users")
        val map = HashMap<String, String>()
        // Example: the value "<encrypted>,r1,r2" splits with limit 2 into the password and
        // "r1,r2", which is returned; a value with no comma gives "". Special accounts are left
        // out.
        for ((key, value) in userSession) {
            if (OlapSecurityManager.specialUsers.contains(key)) {
                continue
            }
            val values = value.split(",", limit = 2)
            map[key] = if (values.size >= 2) values[1] else ""
        }
        map
    }

    /**
     * 删除某个普通账号
     * @param deleteUserName
     * 被删除的用户名
     * @return 如果用户不存在，报错
     */
    @POST
    @Path("/deleteNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun deleteNormalAccount(
        @Context request: HttpServletRequest,
        @HeaderParam("deleteUserName") deleteUserName: String
    ): Boolean = userLogger.record(request) {
        checkAdmin()
        if (deleteUserName.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        // Special accounts are refused before the lock is taken, so they can never be removed
        // here.
        if (OlapSecurityManager.specialUsers.contains(deleteUserName)) {
            throw Res.getRuntimeException(Res.AccountServiceException_5, deleteUserName)
        }
        // The existence check, the removal and the save run under the securityManager monitor, as
        // in addNormalAccount.
        synchronized(securityManager) {
            val ini = securityManager.buildIni()
            val userSession = ini.getSection("users")
            if (userSession.get(deleteUserName) == null) {
                throw Res.getRuntimeException(Res.AccountServiceException_6, deleteUserName)
            }
            userSession.remove(deleteUserName)
            securityManager.updateAndSaveIni(ini)
        }
        true
    }

    /**
     * 管理员修改普通用户密码
     * @param normalUserName
     * 被修改密码的账号（已经存在）
     * @param newPassword
     * 正确的新密码
     */
    @POST
    @Path("/modifyNormalAccountPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountPassword(
        @Context request: HttpServletRequest,
        @HeaderParam("normalUserName") normalUserName: String,
        @HeaderParam("newPassword") newPassword: String
    ): Boolean = userLogger.record(request) {
        checkAdmin()
        if (normalUserName.length == 0 || newPassword.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        if (OlapSecurityManager.specialUsers.contains(normalUserName)) {
            throw Res.getRuntimeException(Res.AccountServiceException_5, normalUserName)
        }
        // savePassword takes the lock itself and fails with AccountServiceException_6 when the
        // account doesn't exist.
        OlapSecurityManager.checkPassword(newPassword)
        savePassword(securityManager, normalUserName, newPassword)
        true
    }

    /**
     * 管理员修改普通用户角色（覆盖）
     * @param normalUserName
     * 被修改角色的账号（已经存在）
     * @param newRoles
     * 正确的新角色，可以有多个，逗号分隔
     */
    @POST
    @Path("/modifyNormalAccountRoles")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountRoles(
        @Context request: HttpServletRequest,
        @HeaderParam("normalUserName") normalUserName: String,
        @HeaderParam("newRoles") newRoles: String
    ): Boolean = userLogger.record(request) {
        checkAdmin()
        if (normalUserName.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        if (OlapSecurityManager.specialUsers.contains(normalUserName)) {
            throw Res.getRuntimeException(Res.AccountServiceException_5, normalUserName)
        }
        synchronized(securityManager) {
            val ini = securityManager.buildIni()
            val userSession = ini.getSection("users")
            val valueStr = userSession.get(normalUserName)
                ?: throw Res.getRuntimeException(Res.AccountServiceException_6, normalUserName)
            // An empty newRoles splits into one empty name, which checkRoles rejects as unknown
            // unless the roles section has an empty key.
            checkRoles(ini, newRoles)
            val values = valueStr.split(",", limit = 2)
            // Only the password part is kept and the old roles are replaced as given, e.g.
            // "<encrypted>,r1" with newRoles "r2,r3" becomes "<encrypted>,r2,r3".
            userSession.put(normalUserName, values[0] + "," + newRoles)
            securityManager.updateAndSaveIni(ini)
        }
        true
    }

    /**
     * 当前请求经 LoginAuthFilter 登录的用户
     */
    private fun getCurrentUser(): Subject {
        // Shiro returns the subject bound to the current thread; a missing or unauthenticated one
        // is refused with WebAccountServiceException_1.
        val currentUser: Subject? = SecurityUtils.getSubject()
        if (currentUser == null || !currentUser.isAuthenticated) {
            throw Res.getRuntimeException(Res.WebAccountServiceException_1)
        }
        return currentUser
    }

    /**
     * The principal's string form is parsed as a token with the JWT public key, and the user name
     * is read from the parsed result.
     */
    private fun getCurrentUserName(currentUser: Subject): String =
        TokenBuilder.parser(currentUser.principal.toString(), authSecurityManager.getJwtPublicKey()).name

    private fun checkAdmin() {
        // Admin status is taken from the subject's roles; any caller without the admin role gets
        // ShiroHelperException_1.
        if (!getCurrentUser().hasRole(OlapSecurityManager.ADMIN_ROLE)) {
            throw Res.getRuntimeException(Res.ShiroHelperException_1)
        }
    }

    private fun checkRoles(ini: Ini, newRoles: String) {
        // The allowed role names are the keys of the ini roles section.
        val realRoles = ini.getSection("roles").keys
        // Names are checked in order and the first bad one fails the call, e.g. "r1,x" fails on x
        // when x isn't a key; the admin role can never be granted through these endpoints.
        for (role in newRoles.split(",")) {
            if (role == OlapSecurityManager.ADMIN_ROLE) {
                throw Res.getRuntimeException(Res.AccountServiceException_8)
            }
            if (!realRoles.contains(role)) {
                throw Res.getRuntimeException(Res.AccountServiceException_7, role)
            }
        }
    }

    companion object {
        /**
         * 修改密码，shiro.ini 中保存加密后的密码（与 OlapSecurityManager.login 的比对方式一致）
         * @return 加密后的密码
         */
        internal fun savePassword(securityManager: OlapSecurityManager, userName: String, password: String): String {
            // Computed before the lock is taken; modifyPassword and setAdminPassword pass the
            // returned value on to createToken.
            val encryptedPassword = OlapSecurityManager.getEncryptionKey(userName, password)
            synchronized(securityManager) {
                val ini = securityManager.buildIni()
                val userSession = ini.getSection("users")
                // A missing user fails with AccountServiceException_6 and nothing is saved.
                val valueStr = userSession.get(userName)
                    ?: throw Res.getRuntimeException(Res.AccountServiceException_6, userName)
                val values = valueStr.split(",", limit = 2)
                // Any roles after the first comma are kept, e.g. "<old>,r1,r2" becomes
                // "<new>,r1,r2"; a value without roles becomes just the new password.
                if (values.size >= 2) {
                    userSession.put(userName, encryptedPassword + "," + values[1])
                } else {
                    userSession.put(userName, encryptedPassword)
                }
                securityManager.updateAndSaveIni(ini)
            }
            return encryptedPassword
        }

        /**
         * 签发令牌：签名用 hash(echo, shiro.ini 中的加密密码)，与 ShiroAuthorizingRealm 的验签一致
         * @param encryptedPassword shiro.ini 中该用户的加密密码
         * @return 令牌（OAuth 开头）及其有效秒数
         */
        internal fun createToken(
            securityManager: OlapSecurityManager,
            authSecurityManager: OlapAuthSecurityManager,
            userName: String,
            encryptedPassword: String,
            host: String,
            remember: Boolean
        ): TokenResult {
            // remember selects the expiry; the second value is the lifetime in seconds that is
            // returned with the token.
            val (expiry, second) = TokenBuilder.getExpirationDate(remember)
            // A fresh random echo for each token gives each token a different signing key, even
            // for the same user and password.
            val echo = UUID.randomUUID().toString()
            // Roles and permissions are copied into the token when it is issued; with no roles
            // both are empty and no permission lookup is made.
            val roles = securityManager.getRolesByUserName(userName) ?: ""
            val permissions = if (roles.isEmpty()) "" else
                securityManager.getPermissionsByRoles(roles.split(",").toTypedArray()).joinToString(",")
            val olapUserInfo = OlapUserInfo(
                name = userName,
                roles = roles,
                permissions = permissions,
                echo = echo,
                host = host,
                expiry = expiry
            )
            val signOlapUserInfo = olapUserInfo.sign(OlapAuthSecurityManager.hash(echo, encryptedPassword))
            // The signed info is wrapped into a token with the JWT private key; getCurrentUserName
            // parses such tokens with authSecurityManager's public key.
            val token = TokenBuilder.build(signOlapUserInfo, privateKey = authSecurityManager.getJwtPrivateKey())
            return TokenResult(token, second.toString())
        }
    }
}

/**
 * 用 UserLogger 记录一次账号操作：成功或失败（失败时原样抛出异常）
 */
internal inline fun <T> UserLogger.record(request: HttpServletRequest, body: () -> T): T {
    // The pre-message is built before the body runs, so request details are also logged for
    // failures.
    val preMessage = buildPreMessage(request)
    try {
        val result = body()
        success(preMessage)
        return result
    } catch (e: Exception) {
        // A failure is logged with the exception's message, or with its class name when there is
        // none, and the same exception is rethrown; only Exception is caught, so an Error passes
        // with no record.
        failed(preMessage, e.message ?: e.javaClass.name)
        throw e
    }
}
