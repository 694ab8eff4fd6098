/*
 * Contract for one query session with its id, the command executor it runs, its autoCommit and
 * transaction state, and a per-command sandbox marker. login binds a user from SessionInfo,
 * assertAction guards actions, and cancel, logout and close end it.
 */
package kd.bos.olap.server.session

import java.io.Closeable

import kd.bos.olap.server.executor.AbstractCommandExecutor

/**
 * 针对HTTP的一次性的会话，每次查询会话一起存放
 */
interface IOlapSession : Closeable {
    /** 当前会话ID */
    val id: Long
    /** 持有一个执行器，非线程安全，在同一事务中序列化执行 */
    var currentCommand: AbstractCommandExecutor?

    /** 当前会话正在使用的自动提交状态 */
    val autoCommit: Boolean
    /** 当前会话处理的事务 */
    val transactionHandler: TransactionHandler

    /** 沙盒命令标识，如果开启沙盒功能，命令执行过程中会多次使用，以命令为单位记录 */
    var sandBoxIdentity: String?


    /**
     * 登陆到该Session
     */
    fun login(sessionInfo: SessionInfo)

    /**
     * 注销Session
     */
    fun logout()

    /**
     * 检查Session的安全性
     */
    fun assertAction(action: String)


    fun cancel()
}
