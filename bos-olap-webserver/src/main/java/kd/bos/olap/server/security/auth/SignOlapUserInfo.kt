package kd.bos.olap.server.security.auth

/**
 * Copies an OlapUserInfo and adds the signature computed over it.
 */
class SignOlapUserInfo(olapUserInfo: OlapUserInfo, val signature: String) : OlapUserInfo(olapUserInfo){
}
