/*
 * Shiro filter that authenticates each request from its Authorization and Signature headers.
 * isAccessAllowed returns false, so Shiro routes every request to onAccessDenied. That method
 * requires an "OAuth " header, decodes the rest into a bearer and date, passes them with the
 * signature to OlapAuthSecurityManager.check, then logs the subject in. Each failure path writes a
 * JSON error through onAuthFail and returns false, which stops the filter chain.
 */
package kd.bos.olap.server.security.filter

import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.OlapAuthToken
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.dataSources.ExceptionInfo

import org.apache.shiro.authc.AuthenticationException
import org.apache.shiro.web.filter.AccessControlFilter

class LoginAuthFilter : AccessControlFilter() {

    /**
     * Returning false means no earlier authentication is reused; every request is authenticated
     * again in onAccessDenied.
     */
    override fun isAccessAllowed(request: ServletRequest?, response: ServletResponse?, mappedValue: Any?): Boolean {
        return false
    }

    override fun onAccessDenied(request: ServletRequest?, response: ServletResponse?): Boolean {
        val httpRequest = request as HttpServletRequest
        val autHeader = httpRequest.getHeader("Authorization")
        val signature = httpRequest.getHeader("Signature")
        if (autHeader.isNullOrEmpty() || signature.isNullOrEmpty()) {
            onAuthFail(response, unauthorizedMessage, 401);
            return false
        }
        if (autHeader.startsWith("OAuth ")) {
            try {
                // The prefix is cut by the length of OAuth_PROTOCOL, not by the literal "OAuth "
                // tested above.
                val bytes = autHeader.substring(OlapAuthSecurityManager.OAuth_PROTOCOL.length);
                val (bearer, date) = OlapAuthSecurityManager.decodeBase64(bytes)
                OlapAuthSecurityManager.check(autHeader, date, signature)
                val currentUser = this.getSubject(request, response)
                // The token carries the decoded bearer with "OAuth " put back in front, not the
                // raw header.
                currentUser.login(OlapAuthToken("OAuth $bearer"))
            } catch (e: AuthenticationException) {
                val cause = e.cause;
                val message = cause?.message
                // Only a RuntimeException cause whose message holds the #TokenBuilderException100
                // marker gives 400; other causes, including a null cause, give 401.
                if (e.cause is RuntimeException && message != null && message.contains("#TokenBuilderException100")) {
                    onAuthFail(response, "$badRequestMessage:$message", 400);
                } else {
                    onAuthFail(response, "$unauthorizedMessage:$message", 401);
                }
                return false;
            } catch (ex: Exception) {
                onAuthFail(response, "$unauthorizedMessage:${ex.message}", 401);
                return false;
            }

        } else {
            onAuthFail(response, unauthorizedMessage, 401);
            return false
        }

        // Returning true lets the request continue down the filter chain.
        return true
    }

    companion object {

        const val badRequestMessage = "400 BadRequest"
        const val unauthorizedMessage = "401 Unauthorized"

        /**
         * Status, content type and encoding are set before the body is written, since they cannot
         * change once output is committed.
         */
        fun onAuthFail(response: ServletResponse?, message: String, status: Int) {
            val httpResponse = response as HttpServletResponse
            httpResponse.status = status;
            httpResponse.contentType = "application/json";
            httpResponse.characterEncoding = "UTF-8"

            httpResponse.outputStream.println(JsonHelper.mapper.writeValueAsString(ExceptionInfo(message, ArrayList())))
            httpResponse.outputStream.flush()
        }
    }
}
