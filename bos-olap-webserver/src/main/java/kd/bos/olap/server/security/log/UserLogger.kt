/*
 * Composes audit-log lines for HTTP requests and writes them to the "userLog" logger.
 * buildPreMessage names the acting user and describes the request from its path and headers. It
 * returns a prefix that callers later pass to success or failed once the outcome is known.
 */
package kd.bos.olap.server.security.log

import javax.servlet.http.HttpServletRequest

import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.TokenBuilder
import kd.bos.olapServer2.common.Paths

import org.apache.shiro.SecurityUtils
import org.slf4j.LoggerFactory

class UserLogger(private val authSecurityManager: OlapAuthSecurityManager) {
    private val logger = LoggerFactory.getLogger("userLog")

    fun buildPreMessage(request: HttpServletRequest): String {
        val pathInfo = request.pathInfo
        val remoteAddr = request.remoteAddr
        // Last segment of the path, e.g. "/admin/logout" gives "logout"; only the generic message
        // at the end uses it.
        val actionName = Paths.get(pathInfo).fileName.toString()
        // On paths containing "login" the acting name comes from the userName header, and a
        // missing header yields an empty string.
        var currentUserName = if (pathInfo.contains("login")) {
            request.getHeader("userName")?.toString() ?: ""
        } else ""

        // Otherwise the name comes from the authenticated Shiro subject, whose principal is parsed
        // as a token with the JWT public key; an unauthenticated caller leaves the name empty.
        if (currentUserName.isEmpty()) {
            val currentUser = SecurityUtils.getSubject()
            if (currentUser != null && currentUser.isAuthenticated) {
                val currentUserToken = TokenBuilder.parser(currentUser.principal.toString(), authSecurityManager.getJwtPublicKey())
                currentUserName = currentUserToken.name
            }
        }

        // Account-management paths add the target user and roles from headers; the checks match
        // substrings, so the first match in this order wins.
        if (pathInfo.contains("addNormalAccount")) {
            val newUserName = request.getHeader("newUserName")?.toString() ?: ""
            val roles = request.getHeader("roles")?.toString() ?: ""
            return "$currentUserName request $pathInfo from $remoteAddr create newUser[$newUserName] roles[$roles]"
        } else if (pathInfo.contains("deleteNormalAccount")) {
            val deleteUserName = request.getHeader("deleteUserName")?.toString() ?: ""
            return "$currentUserName request $pathInfo from $remoteAddr delete user[$deleteUserName]"
        } else if (pathInfo.contains("modifyNormalAccountPassword")) {
            val normalUserName = request.getHeader("normalUserName")?.toString() ?: ""
            return "$currentUserName request $pathInfo from $remoteAddr modify user[$normalUserName] password"
        } else if (pathInfo.contains("modifyNormalAccountRoles")) {
            val normalUserName = request.getHeader("normalUserName")?.toString() ?: ""
            val newRoles = request.getHeader("newRoles")?.toString() ?: ""
            return "$currentUserName request $pathInfo from $remoteAddr modify user[$normalUserName] roles[$newRoles]"
        }

        return "$currentUserName request $pathInfo from $remoteAddr $actionName"
    }

    fun success(message: String) {
        logger.info("$message success")
    }

    fun failed(preMessage: String, message: String) {
        logger.error("$preMessage failed:$message")
    }
}
