/*
 * Handles OS signals registered through registerSignal; on TERM it stops the current
 * OlapWebServerMain server, if one is set, and prints the outcome.
 */
package kd.bos.olap.tools

import kd.bos.olap.server.OlapWebServerMain
import sun.misc.Signal
import sun.misc.SignalHandler

class KillHandler : SignalHandler {
    override fun handle(signal: Signal) {
        when (signal.name) {
            TERM_15 -> try {
                val host = OlapWebServerMain.currentServer
                // A null currentServer skips stop but still prints the stopped message.
                host?.stop();
                println("MDD Server has stopped.")
            } catch (e: Exception) {
                println("MDD Server stop error .${e.stackTrace.contentToString()}")
            }
        }
    }

    companion object {
        const val TERM_15 = "TERM"


        fun registerSignal(signalName: String) {
            val signal = Signal(signalName)
            Signal.handle(signal,KillHandler())
        }
    }

}
