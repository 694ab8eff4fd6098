/*
 * Shiro authorization filter that admits a request when the subject holds any one of the roles
 * configured for the path, and otherwise writes a 401 through LoginAuthFilter.
 */
package kd.bos.olap.server.security.filter

import javax.servlet.ServletRequest
import javax.servlet.ServletResponse

import org.apache.shiro.web.filter.authz.AuthorizationFilter

/**
 * 只要有一个role即可
 */
class AnyRoleAuthorizationFilter : AuthorizationFilter() {
    override fun isAccessAllowed(request: ServletRequest, response: ServletResponse, mappedValue: Any): Boolean {
        val subject = getSubject(request, response)
        if (subject != null) {
            // The configured value is cast to an array, and duplicates collapse before the values
            // are turned into role names.
            val roles: Collection<String> = (mappedValue as Array<Any>).toHashSet().map { it.toString() }

            // An empty role list denies access.
            if (roles.isNotEmpty()) {
                return roles.any { subject.hasRole(it) }
            }
        }
        return false
    }

    override fun onAccessDenied(request: ServletRequest?, response: ServletResponse?): Boolean {
        LoginAuthFilter.onAuthFail(response, LoginAuthFilter.unauthorizedMessage, 401)
        // Returning false stops the filter chain once the 401 has been written.
        return false
    }
}
