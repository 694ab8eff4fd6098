/*
 * Tracks failed attempts per user name and locks the name once it reaches the limit. increase
 * counts a failure, checkLock rejects attempts while the name is locked, and remove clears the
 * record.
 */
package kd.bos.olap.server.security.auth

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kd.bos.olap.tools.Res

class RetryLimitCache {

    companion object{
        const val retryLimitCount = 10
        const val freeTimeUnit = 10
    }

    private val retryLimitCache = ConcurrentHashMap<String, UserRetryLimit>()

    /**
     * While a name is locked, each further attempt bumps the count and pushes the unlock time out
     * to 10 minutes from now, or to 30 minutes once the count reaches 30. After the lock time
     * passes, the record resets.
     */
    fun checkLock(userName: String){
        val userLimit = retryLimitCache[userName]
        if(userLimit != null && userLimit.retryCount.get() >= retryLimitCount) {
            if (System.currentTimeMillis() < userLimit.freeLockTime) {
                val currentLimitCount = userLimit.retryCount.incrementAndGet()
                if (currentLimitCount >= retryLimitCount * 3) {
                    userLimit.freeLockTime = System.currentTimeMillis() + freeTimeUnit * 60 * 3 * 1000
                } else if (currentLimitCount >= retryLimitCount) {
                    userLimit.freeLockTime = System.currentTimeMillis() + freeTimeUnit * 60 * 1000
                }
                throw Res.getRuntimeException(Res.RetryLimitCacheException_1, userLimit.freeLockTimeToString())
            } else {
                userLimit.retryCount.set(0)
                userLimit.freeLockTime = 0L
            }
        }
    }

    fun increase(userName: String){
        // The first failure stores count 1 and returns null, so only later calls increment. The
        // tenth failure locks the name for 10*60*1000 ms.
        val userLimit = retryLimitCache.putIfAbsent(userName, UserRetryLimit(AtomicInteger(1), 0L))
        userLimit?.let {
            val count = it.retryCount.incrementAndGet()
            if(count >= retryLimitCount) {
                userLimit.freeLockTime = System.currentTimeMillis() + freeTimeUnit * 60 * 1000
                throw Res.getRuntimeException(Res.RetryLimitCacheException_1, it.freeLockTimeToString())
            }
        }
    }

    fun remove(userName: String) = retryLimitCache.remove(userName)

    fun get(userName: String) = retryLimitCache[userName]



}
