// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2, written from this repository's callers.
package kd.bos.olapServer2.common

/**
 * A per-thread stack of context objects (session locale, client version, cancellation, temp folder...).
 * [getCurrentContext] takes a copy of the current thread's stack, [newContext] runs a block with such a copy
 * as the stack of another thread.
 */
class OlapContext private constructor(private val values: ArrayList<Any>) {

    companion object {
        private val current = ThreadLocal.withInitial { OlapContext(ArrayList()) }

        @JvmStatic
        fun push(value: Any?) {
            if (value != null) current.get().values.add(value)
        }

        /** Removes the most recent push of [value]. */
        @JvmStatic
        fun <T> pop(value: T?) {
            if (value == null) return
            val values = current.get().values
            for (i in values.indices.reversed()) {
                if (values[i] === value) {
                    values.removeAt(i)
                    return
                }
            }
        }

        /** The most recently pushed object that is a [clazz], or null. */
        @JvmStatic
        fun <T> tryGetContext(clazz: Class<T>): T? {
            val values = current.get().values
            for (i in values.indices.reversed()) {
                val value = values[i]
                if (clazz.isInstance(value)) return clazz.cast(value)
            }
            return null
        }

        @JvmStatic
        fun clear() {
            current.remove()
        }

        @JvmStatic
        fun getCurrentContext(): OlapContext = OlapContext(ArrayList(current.get().values))

        /** Runs [block] on this thread with a copy of [context] as its stack, then restores the thread's own. */
        @JvmStatic
        fun <T> newContext(context: OlapContext, block: () -> T): T {
            val previous = current.get()
            current.set(OlapContext(ArrayList(context.values)))
            try {
                return block()
            } finally {
                current.set(previous)
            }
        }
    }
}
