/*
 * Wraps a token string as a Shiro token; principal, credentials and toString all return that same
 * string.
 */
package kd.bos.olap.server.security.auth

import org.apache.shiro.authc.AuthenticationToken

class OlapAuthToken(private val token: String): AuthenticationToken {

    override fun getCredentials(): Any {
        return token
    }

    override fun toString(): String {
        return token
    }

    override fun getPrincipal(): Any {
        return token
    }
}
