/*
 * Authenticates a user, loads per-request context and enforces permissions for one HTTP query.
 * login picks a Shiro subject by the Authorization protocol, pushes locale, client version,
 * encoding and any extension properties onto OlapContext, then registers the session with the
 * server's container. logout reverses this: it clears the context, logs the subject out and ends
 * the container's session. cancel only sets the flag read through isCancel.
 */
package kd.bos.olap.server.session

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.storages.plugins.CommandExtendContext

import org.apache.shiro.SecurityUtils
import org.apache.shiro.authz.UnauthorizedException
import org.apache.shiro.subject.Subject

/**
 * 针对HTTP的一次性的会话，每次查询会话一起存放
 */
class OlapSession(private val currentServer: HttpOlapServer, override var autoCommit: Boolean) : IOlapSession {

    companion object {
        private val sessionIdIncrementer = AtomicLong(0)
    }

    val isCancel get() = _isCancel

    override var sandBoxIdentity: String? = null

    /**
     * Ids come from one process-wide atomic counter, so the first session gets 1 and concurrent
     * sessions get distinct ids.
     */
    override val id: Long = sessionIdIncrementer.incrementAndGet()

    override var currentCommand: AbstractCommandExecutor? = null

    override val transactionHandler = TransactionHandler(currentServer.rollbackLog)

    private var _currentUser: Subject? = null

    private var _isCancel = false

    override fun login(sessionInfo: SessionInfo) {
        // A session may log in only once; a second call throws before any context is pushed.
        if (this._currentUser != null)
            throw IllegalArgumentException("repeated login")
        //如果采用web session身份认证方式，用当前的subject替换
        val authorization = sessionInfo.authorization
        this._currentUser = if (OlapSecurityManager.isBasicProtocol(authorization)) {
            currentServer.securityManager.loginByAuthorization(authorization)
        } else {
            SecurityUtils.getSubject()
        }
        OlapContext.push(sessionInfo.acceptLanguage)
        OlapContext.push(sessionInfo.clientVersion)
        OlapContext.push(sessionInfo.acceptEncoding)
        sessionInfo.extProperties?.let {
            if (it.isNotEmpty()) {
                OlapContext.push(CommandExtendContext(it))
            }
        }
        currentServer.sessionContainer.setCurrentSession(this)
    }

    override fun logout() {
        OlapContext.clear()
        // 退出权限验证上下文
        this._currentUser?.logout()
        currentServer.sessionContainer.end()
    }

    override fun assertAction(action: String) {
        // With no login the subject is null, the comparison yields null rather than true, and the
        // action is rejected like a denied permission.
        if (this._currentUser?.isPermitted(action) != true) {
            throw UnauthorizedException(Res.httpOlapSessionException_1)
        }
    }

    override fun cancel() {
        _isCancel = true
    }

    override fun close() {

    }
}
