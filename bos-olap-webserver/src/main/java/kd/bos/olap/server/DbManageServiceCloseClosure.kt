/*
 * Blocks the calling thread for one second, then stops the current server; when currentServer is
 * null nothing is stopped.
 */
package kd.bos.olap.server

internal object DbManageServiceCloseClosure : Function0<Unit> {
    override fun invoke() {
        Thread.sleep(1000)
        OlapWebServerMain.currentServer?.stop()
    }
}
