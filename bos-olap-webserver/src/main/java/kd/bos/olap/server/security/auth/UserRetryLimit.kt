/*
 * Tracks a user's failed login attempts in an atomic counter, along with the volatile time until
 * which login stays locked.
 */
package kd.bos.olap.server.security.auth

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.replication.TimeUtil

class UserRetryLimit(
        val retryCount: AtomicInteger, //登录失败重试次数
        @Volatile var freeLockTime: Long //释放锁定时间,在当前时间之前可以直接登录
) {
    fun freeLockTimeToString(): String {
        return TimeUtil.toDateString(freeLockTime, TimeUtil.timeSdf);
    }
}
