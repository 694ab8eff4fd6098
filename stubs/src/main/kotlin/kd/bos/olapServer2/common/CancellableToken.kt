// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

/**
 * Cancellation and timeout of long work. Executors push an [ICancellable] and its [IContinueToken] into
 * [OlapContext]; long work asks [continueToken] whether it may go on.
 */
object CancellableToken {
    private val alwaysContinue = IContinueToken { true }

    private class Cancellable : ICancellable {
        @Volatile
        private var cancelled = false
        override val isCancelled: Boolean get() = cancelled
        override fun cancel() {
            cancelled = true
        }
    }

    /** The continue token of the current context; one that always continues when there is none. */
    @JvmStatic
    val continueToken: IContinueToken
        get() = OlapContext.tryGetContext(IContinueToken::class.java) ?: alwaysContinue

    @JvmStatic
    fun createCancellable(): ICancellable = Cancellable()

    @JvmStatic
    fun toContinueToken(cancellable: ICancellable): IContinueToken = IContinueToken { !cancellable.isCancelled }

    /** A continue token that stops when this is cancelled or when the engine's queryTimeout (seconds, 0 = none) has passed. */
    fun ICancellable.withTimeout(): IContinueToken {
        val seconds = OlapConfigItems.queryTimeoutConfigItem.value
        if (seconds <= 0) return toContinueToken(this)
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        return IContinueToken { !isCancelled && System.nanoTime() - deadline < 0 }
    }

    /** Runs [block] with a new cancellable and its continue token in the context. */
    @JvmStatic
    fun <T> withCancellable(block: () -> T): T {
        val cancellable = createCancellable()
        val token = toContinueToken(cancellable)
        OlapContext.push(cancellable)
        OlapContext.push(token)
        try {
            return block()
        } finally {
            OlapContext.pop(token)
            OlapContext.pop(cancellable)
        }
    }
}
