/*
 * Holds an issued token with its expiry string and serialises itself to JSON through the shared
 * mapper.
 */
package kd.bos.olap.server.security.auth

import kd.bos.olap.tools.JsonHelper

class TokenResult(val token: String, val expiry: String) {

    override fun toString(): String {
        return JsonHelper.mapper.writeValueAsString(this)
    }

    companion object {
        val emptyToken = TokenResult("", "0");
    }
}
