// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

import java.util.concurrent.CopyOnWriteArrayList

/**
 * An exception that no one handled: raised by the engine's background work, and for threads that die of an
 * uncaught exception. Handlers subscribe with `UnhandledExceptionEventArgs.unhandledException += { sender, e -> }`.
 */
class UnhandledExceptionEventArgs(val exceptionObject: Throwable) {

    class Event {
        private val handlers = CopyOnWriteArrayList<(Any?, UnhandledExceptionEventArgs) -> Unit>()

        operator fun plusAssign(handler: (Any?, UnhandledExceptionEventArgs) -> Unit) {
            handlers.add(handler)
        }

        internal fun invoke(sender: Any?, args: UnhandledExceptionEventArgs): Boolean {
            handlers.forEach { it(sender, args) }
            return handlers.isNotEmpty()
        }
    }

    companion object {
        @JvmStatic
        val unhandledException = Event()

        init {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                if (!raise(thread, ex)) {
                    previous?.uncaughtException(thread, ex) ?: ex.printStackTrace()
                }
            }
        }

        /** Hands [ex] to the handlers; false when there is none. */
        @JvmStatic
        fun raise(sender: Any?, ex: Throwable): Boolean = unhandledException.invoke(sender, UnhandledExceptionEventArgs(ex))
    }
}
