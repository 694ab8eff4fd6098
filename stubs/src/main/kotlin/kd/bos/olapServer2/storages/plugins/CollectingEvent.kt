// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.LoggerFactory

/**
 * Raised by the server's timer every few seconds so that plugins can do their periodic work.
 * Handlers get the raising context and no arguments.
 */
class CollectingEvent {
    private val handlers = CopyOnWriteArrayList<(Any, Unit) -> Unit>()

    operator fun plusAssign(handler: (Any, Unit) -> Unit) {
        handlers.add(handler)
    }

    internal fun raise(sender: Any) {
        for (handler in handlers) {
            try {
                handler(sender, Unit)
            } catch (ex: Exception) {
                logger.error("collecting handler failed", ex)
            }
        }
    }

    private companion object {
        private val logger = LoggerFactory.getLogger(CollectingEvent::class.java)
    }
}
