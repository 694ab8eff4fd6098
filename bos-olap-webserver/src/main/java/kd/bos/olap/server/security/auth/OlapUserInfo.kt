/*
 * Holds the fields a token carries and signs them with an already hashed password.
 */
package kd.bos.olap.server.security.auth

//验签的参数
open class OlapUserInfo(val name: String,
                        val roles: String,
                        val permissions: String = "",
                        val echo:String,
                        val host: String = "",
                        val expiry: Long){

    constructor(olapUserInfo: OlapUserInfo):this(olapUserInfo.name, olapUserInfo.roles, olapUserInfo.permissions,
        olapUserInfo.echo, olapUserInfo.host, olapUserInfo.expiry)

    /**
     * Permissions are left out of the signed text. For example, name a, roles r, echo e, an empty
     * host and expiry 1000 give "a:r:e::1000".
     */
    fun getSignKey():String = arrayOf(name,roles,echo,host,expiry).joinToString(":")

    fun sign(encryptPwd: String): SignOlapUserInfo{
        val signature = OlapAuthSecurityManager.hash(getSignKey(),encryptPwd)
        return SignOlapUserInfo(this,signature)
    }
}
