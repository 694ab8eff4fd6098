/*
 * Serves the console endpoints that need no login: checking and first-time setting of the admin
 * password, and logging in. Both token-returning endpoints run inside UserLogger.record and issue
 * tokens through WebAccountService.createToken. They use the encrypted password that savePassword
 * stored or that login returned.
 */
package kd.bos.olap.server.security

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
import kd.bos.olap.server.security.auth.TokenResult
import kd.bos.olap.server.security.log.UserLogger
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res

/**
 * web控制台的匿名接口（mdd.ini 中 anonymous 下的路径不做身份认证）
 */
@Path("/anonymous")
class WebAnonymousService(olapServer: HttpOlapServer) {
    private val securityManager: OlapSecurityManager = olapServer.securityManager
    private val authSecurityManager: OlapAuthSecurityManager = olapServer.authSecurityManager
    private val userLogger = UserLogger(authSecurityManager)

    /**
     * 查看admin账号是否已经设置过密码
     */
    @POST
    @Path("/adminHasSetPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun adminHasSetPassword(): Boolean {
        return securityManager.adminHasSetPassword
    }

    /**
     * 设置admin密码
     *
     * @param password
     * 新密码
     * @return admin账号的令牌；admin账号已经设置过密码时报错
     */
    @POST
    @Path("/setAdminPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun setAdminPassword(
        @Context request: HttpServletRequest,
        @HeaderParam("password") password: String
    ): TokenResult = userLogger.record(request) {
        if (password.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        OlapSecurityManager.checkPassword(password)
        // The flag check, the save and the flag update run under the securityManager monitor, so
        // of two concurrent first-time requests only one sets the password; the other sees the
        // flag and fails with AccountServiceException_1.
        val encryptedPassword = synchronized(securityManager) {
            if (securityManager.adminHasSetPassword) {
                throw Res.getRuntimeException(Res.AccountServiceException_1)
            }
            val encrypted = WebAccountService.savePassword(securityManager, OlapSecurityManager.ADMIN_ACCOUNT, password)
            securityManager.adminHasSetPassword = true
            encrypted
        }
        // The token is created outside the lock, from the encrypted password just saved.
        WebAccountService.createToken(securityManager, authSecurityManager,
            OlapSecurityManager.ADMIN_ACCOUNT, encryptedPassword, request.remoteAddr, false)
    }

    /**
     * admin及普通用户登录用；连续输错密码达到次数后锁定该账号一段时间
     *
     * @param userName
     * 用户名
     * @param password
     * 密码
     * @param remember
     * 记住登录，令牌有效期取较长的一种
     * @return 令牌（OAuth 开头）及其有效秒数
     */
    @POST
    @Path("/login")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun accountLogin(
        @Context request: HttpServletRequest,
        @HeaderParam("userName") userName: String,
        @HeaderParam("password") password: String,
        @HeaderParam("remember") remember: Boolean
    ): TokenResult = userLogger.record(request) {
        if (userName.length == 0 || password.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        // Until the admin password is set, every login is refused, admin included.
        if (!securityManager.adminHasSetPassword) {
            throw Res.getRuntimeException(Res.ShiroHelperException_2)
        }
        val retryLimitCache = securityManager.retryLimitCache
        // The lock is checked before the password, so a locked account is refused even with the
        // right password.
        retryLimitCache.checkLock(userName)
        val (currentUser, encryptedPassword) = try {
            securityManager.login(userName, password)
        } catch (e: RuntimeException) {
            // Each failed login counts toward the lock, and the login's own exception is passed on
            // unchanged.
            retryLimitCache.increase(userName)
            throw e
        }
        // A successful login clears the failure count.
        retryLimitCache.remove(userName)
        try {
            WebAccountService.createToken(securityManager, authSecurityManager,
                userName, encryptedPassword, request.remoteAddr, remember)
        } finally {
            // The subject from the login is logged out whether or not token creation succeeded.
            currentUser.logout()
        }
    }
}
