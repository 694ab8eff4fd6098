/*
 * Shiro realm that accepts only OlapAuthToken. Authentication verifies the JWT with the server's
 * public key, then recomputes the signature from the stored password. Authorization reads the
 * roles and permissions for the token's user from the server's security manager.
 */
package kd.bos.olap.server.security.auth

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.Res
import org.apache.shiro.authc.AuthenticationInfo
import org.apache.shiro.authc.AuthenticationToken
import org.apache.shiro.authc.IncorrectCredentialsException
import org.apache.shiro.authc.SimpleAuthenticationInfo
import org.apache.shiro.authz.AuthorizationInfo
import org.apache.shiro.authz.SimpleAuthorizationInfo
import org.apache.shiro.realm.AuthorizingRealm
import org.apache.shiro.subject.PrincipalCollection

class ShiroAuthorizingRealm : AuthorizingRealm() {

    override fun supports(token: AuthenticationToken?): Boolean {
        return token is OlapAuthToken
    }

    override fun doGetAuthenticationInfo(authcToken: AuthenticationToken): AuthenticationInfo {
        val olapAuthToken = authcToken as OlapAuthToken
        val securityManager = HttpOlapServer.current.securityManager
        // No login is accepted until the admin password has been set.
        if(!securityManager.adminHasSetPassword){
            throw Res.getRuntimeException(Res.ShiroHelperException_2)
        }
        val olapUserInfo = TokenBuilder.parser(olapAuthToken.toString(),
            HttpOlapServer.current.authSecurityManager.getJwtPublicKey())
        val shiroPassword = securityManager.getPasswordByUserName(olapUserInfo.name)
        return if(shiroPassword != null) {
            // Rebuilds the value the signer passed to sign, the hash of echo and the stored
            // password. A changed password or an altered signed field makes the check fail.
            val encryptPwd = OlapAuthSecurityManager.hash(olapUserInfo.echo, shiroPassword)
            OlapAuthSecurityManager.check(olapUserInfo.getSignKey(), encryptPwd, olapUserInfo.signature)
            SimpleAuthenticationInfo(olapAuthToken.principal, olapAuthToken.credentials, name)
        }else{
            // A name with no stored password is rejected.
            throw IncorrectCredentialsException("token is invalid")
        }
    }

    override fun doGetAuthorizationInfo(principals: PrincipalCollection): AuthorizationInfo? {
        val securityManager = HttpOlapServer.current.securityManager
        val olapUserInfo = TokenBuilder.parser(principals.toString(),
            HttpOlapServer.current.authSecurityManager.getJwtPublicKey())
        // Roles come from the security manager, not from the token's roles claim. A comma list
        // such as "a,b" becomes roles a and b, and having no roles returns null.
        val roles = securityManager.getRolesByUserName(olapUserInfo.name)
        if(roles != null && roles.isNotEmpty()) {
            val permissions = securityManager.getPermissionsByRoles(roles.split(",").toTypedArray() )
            val info = SimpleAuthorizationInfo()
            info.addRoles(roles.split(","))
            if(permissions.size>0){
                info.addStringPermissions(permissions)
            }
            return info
        }
        return null
    }

}
