/*
 * Exposes POST endpoints under /account that set the admin password, log users in, and add, list,
 * delete and edit accounts stored in the users and roles sections of a Shiro Ini. The Ini is held
 * by the OlapSecurityManager taken from the server. Most endpoints first log a subject in from
 * header values, do their work inside try, and log it out in finally, so each request's login ends
 * even when the work throws. Every change to the users section runs under a lock on the security
 * manager: it builds an Ini, edits one entry and saves it back with updateAndSaveIni. A users
 * entry holds an encryption key, optionally followed by a comma and a comma-separated role list.
 */
package kd.bos.olap.server

import javax.ws.rs.Consumes
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import org.apache.shiro.config.Ini

/**
 * Built around an HttpOlapServer, of which only the security manager is kept.
 */
@Path("/account")
class AccountService(olapServer: HttpOlapServer) {
    /**
     * Shared by every endpoint, and also the monitor that serialises each build, edit and save of
     * the Ini in this class.
     */
    private val securityManager: OlapSecurityManager

    init {
        this.securityManager = olapServer.securityManager
    }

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
     * @return admin账号的口令；admin账号已经设置过密码时报错
     */
    @POST
    @Path("/setAdminPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun setAdminPassword(@HeaderParam("password") password: String): String {
        // The empty check comes before the already-set check, so an empty password gets message 2
        // even when admin already has a password.
        if (password.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        if (securityManager.adminHasSetPassword) {
            throw Res.getRuntimeException(Res.AccountServiceException_1)
        }
        modifyPassword("admin", password)
        // The flag is set only after the password is saved, so if saving throws it stays false and
        // the call can be made again.
        securityManager.adminHasSetPassword = true
        return OlapSecurityManager.getBasicAuthorizationHeaderValue("admin", password)
    }

    /**
     * admin及普通用户登录用
     *
     * @param userName
     * 用户名
     * @param password
     * 密码
     * @return 正确账号密码返回该用户正确的口令
     */
    @POST
    @Path("/login")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    fun accountLogin(
        @HeaderParam("userName") userName: String,
        @HeaderParam("password") password: String
    ): String {
        if (userName.length == 0 || password.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        // login yields the subject and a second value; the returned header is built from that
        // second value, not the raw password, and the subject is logged out once the header
        // exists.
        val (currentUser, encryptedPassword) = securityManager.login(userName, password)
        try {
            return OlapSecurityManager.getBasicAuthorizationHeaderValue(userName, encryptedPassword)
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 修改密码（自己修改自己用），newPassword不能为空
     *
     * @param authorization
     * 用于权限识别的口令，其中的密码须与oldPassword一致
     * @param oldPassword
     * 原来密码
     * @param newPassword
     * 新密码
     */
    @POST
    @Path("/modifyPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyPassword(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("oldPassword") oldPassword: String,
        @HeaderParam("newPassword") newPassword: String
    ): String {
        // The Authorization header is split into user name and password, and that password must
        // equal oldPassword. A header for a different password therefore fails with message 3
        // before any login.
        val (userName, password) = OlapSecurityManager.getUserNameAndPassWord(authorization)
        if (password != oldPassword) {
            throw Res.getRuntimeException(Res.AccountServiceException_3)
        }
        if (newPassword.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        // Logging in with the header's credentials is what proves the old password; only the
        // subject is kept, for logout.
        val currentUser = securityManager.login(userName, password).first
        try {
            modifyPassword(userName, newPassword)
            // Built from newPassword, so it matches the entry just saved.
            return OlapSecurityManager.getBasicAuthorizationHeaderValue(userName, newPassword)
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 增加某个普通账号
     *
     * @param authorization
     * 用于权限识别的口令
     * @param newUserName
     * 新用户名
     * @param newPassword
     * 新密码
     * @param roles
     * 角色（可以为空，如果不为空可以有多个逗号分隔），角色必须是存在的，否则会报错
     */
    @POST
    @Path("/addNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun addNormalAccount(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("newUserName") newUserName: String,
        @HeaderParam("newPassword") newPassword: String,
        @HeaderParam("roles") roles: String
    ): Boolean {
        if (newUserName.length == 0 || newPassword.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        // checkAccount sees the new name before any login or Ini change.
        OlapSecurityManager.checkAccount(newUserName)
        val currentUser = securityManager.loginByAuthorization(authorization, true)
        try {
            // Building, checking and saving happen under one lock, so two adds of the same name
            // cannot both pass the existence check.
            synchronized(securityManager) {
                val ini = securityManager.buildIni()
                val userSession = ini.getSection("users")
                val valueStr = userSession.get(newUserName)
                // Any existing entry, special or normal, makes the add fail with message 4;
                // entries are never overwritten here.
                if (valueStr != null) {
                    throw Res.getRuntimeException(Res.AccountServiceException_4, newUserName)
                }
                if (roles.length == 0) {
                    userSession.put(newUserName, OlapSecurityManager.getEncryptionKey(newUserName, newPassword))
                } else {
                    checkRoles(ini, roles)
                    // For name u, password p and roles r1,r2 the entry becomes the key for u and p
                    // followed by ,r1,r2. With empty roles it is just the key, and no role check
                    // runs.
                    userSession.put(newUserName, OlapSecurityManager.getEncryptionKey(newUserName, newPassword) + "," + roles)
                }
                securityManager.updateAndSaveIni(ini)
            }
            return true
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 获取所有普通账号（不含特殊账号）以及其角色信息
     *
     * @param authorization
     * 用于权限识别的口令
     */
    @POST
    @Path("/getNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.APPLICATION_JSON)
    fun getNormalAccount(@HeaderParam("Authorization") authorization: String): Map<String, String> {
        val currentUser = securityManager.loginByAuthorization(authorization, true)
        try {
            // Reads the manager's current Ini directly, without buildIni or the lock, because
            // nothing is written.
            val ini = securityManager.ini
            val userSession = ini.getSection("users")
            val map = HashMap<String, String>()
            for ((key, value) in userSession) {
                if (OlapSecurityManager.specialUsers.contains(key)) {
                    continue
                }
                // Example: the value k,r1,r2 maps to r1,r2, and the value k alone maps to an empty
                // string.
                val values = value.split(",", limit = 2)
                if (values.size >= 2) {
                    map[key] = values[1]
                } else {
                    map[key] = ""
                }
            }
            return map
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 删除某个普通账号
     * @param authorization
     * 用于权限识别的口令
     * @param deleteUserName
     * 被删除的用户名
     * @return 如果用户不存在，报错
     */
    @POST
    @Path("/deleteNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun deleteNormalAccount(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("deleteUserName") deleteUserName: String
    ): Boolean {
        if (deleteUserName.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        // Special users are refused before login, so their entries are never reached by the edit
        // below.
        if (OlapSecurityManager.specialUsers.contains(deleteUserName)) {
            throw Res.getRuntimeException(Res.AccountServiceException_5, deleteUserName)
        }
        val currentUser = securityManager.loginByAuthorization(authorization, true)
        try {
            synchronized(securityManager) {
                val ini = securityManager.buildIni()
                val userSession = ini.getSection("users")
                val valueStr = userSession.get(deleteUserName)
                if (valueStr == null) {
                    throw Res.getRuntimeException(Res.AccountServiceException_6, deleteUserName)
                }
                // Only the users entry is removed; the roles section is left as it is.
                userSession.remove(deleteUserName)
                securityManager.updateAndSaveIni(ini)
            }
            return true
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 管理员修改普通用户密码
     * @param authorization
     * 用于管理员账号的权限识别
     * @param normalUserName
     * 被修改密码的账号（已经存在）
     * @param newPassword
     * 正确的新密码
     */
    @POST
    @Path("/modifyNormalAccountPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountPassword(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("normalUserName") normalUserName: String,
        @HeaderParam("newPassword") newPassword: String
    ): Boolean {
        if (normalUserName.length == 0 || newPassword.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        if (OlapSecurityManager.specialUsers.contains(normalUserName)) {
            throw Res.getRuntimeException(Res.AccountServiceException_5, normalUserName)
        }
        val currentUser = securityManager.loginByAuthorization(authorization, true)
        try {
            // The private modifyPassword keeps the account's roles and fails with message 6 if the
            // account does not exist.
            modifyPassword(normalUserName, newPassword)
            return true
        } finally {
            currentUser.logout()
        }
    }

    /**
     * 管理员修改普通用户角色（覆盖）
     * @param authorization
     * 用于管理员账号的权限识别
     * @param normalUserName
     * 被修改角色的账号（已经存在）
     * @param newRoles
     * 正确的新角色，可以有多个，逗号分隔
     */
    @POST
    @Path("/modifyNormalAccountRoles")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountRoles(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("normalUserName") normalUserName: String,
        @HeaderParam("newRoles") newRoles: String
    ): Boolean {
        if (normalUserName.length == 0) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        if (OlapSecurityManager.specialUsers.contains(normalUserName)) {
            throw Res.getRuntimeException(Res.AccountServiceException_5, normalUserName)
        }
        val currentUser = securityManager.loginByAuthorization(authorization, true)
        try {
            synchronized(securityManager) {
                val ini = securityManager.buildIni()
                val userSession = ini.getSection("users")
                val valueStr = userSession.get(normalUserName)
                if (valueStr == null) {
                    throw Res.getRuntimeException(Res.AccountServiceException_6, normalUserName)
                }
                // Roles are checked before the entry is replaced, so a bad role leaves the saved
                // Ini unchanged.
                checkRoles(ini, newRoles)
                val values = valueStr.split(",", limit = 2)
                // Keeps the key before the first comma and replaces the whole role list: k,r1 with
                // newRoles r2,r3 becomes k,r2,r3.
                userSession.put(normalUserName, values[0] + "," + newRoles)
                securityManager.updateAndSaveIni(ini)
            }
            return true
        } finally {
            currentUser.logout()
        }
    }

    /**
     * Splits on commas without trimming, so "r1, r2" checks " r2", and an empty string checks a
     * single empty name. Each name must be a key of the roles section, and admin is refused first
     * even if it is defined there.
     */
    private fun checkRoles(ini: Ini, newRoles: String) {
        val realRoles = ini.getSection("roles").keys
        val roles = newRoles.split(",")
        for (role in roles) {
            if (role == "admin") {
                throw Res.getRuntimeException(Res.AccountServiceException_8)
            }
            if (!realRoles.contains(role)) {
                throw Res.getRuntimeException(Res.AccountServiceException_7, role)
            }
        }
    }

    /**
     * @param userName
     * 用户名
     * @param password
     * 密码
     */
    private fun modifyPassword(userName: String, password: String) {
        // Locks the security manager, like the other editors in this class, so the read of the
        // existing entry and the save form one step.
        synchronized(securityManager) {
            val ini = securityManager.buildIni()
            val userSession = ini.getSection("users")
            val valueStr = userSession.get(userName)
            if (valueStr == null) {
                throw Res.getRuntimeException(Res.AccountServiceException_6, userName)
            }
            // Replaces only the key and keeps any role list after the first comma: k,r1 becomes
            // the new key followed by ,r1.
            val values = valueStr.split(",", limit = 2)
            if (values.size >= 2) {
                userSession.put(userName, OlapSecurityManager.getEncryptionKey(userName, password) + "," + values[1])
            } else {
                userSession.put(userName, OlapSecurityManager.getEncryptionKey(userName, password))
            }
            securityManager.updateAndSaveIni(ini)
        }
    }
}
