/*
 * WebSocket endpoint at /olapLogTrace/{cubeName}: opening a connection subscribes the session to
 * that cube's command log through the current server's OlapTrace, and closing it unsubscribes,
 * which may drop the cube's tracer.
 */
package kd.bos.olap.logTrace

import javax.websocket.OnClose
import javax.websocket.OnOpen
import javax.websocket.Session
import javax.websocket.server.PathParam
import javax.websocket.server.ServerEndpoint

import kd.bos.olap.server.HttpOlapServer

@ServerEndpoint("/olapLogTrace/{cubeName}")
class OlapTraceServer {
    private val olapTrace: OlapTrace
        get() = HttpOlapServer.current.olapTrace;

    @OnOpen
    fun onOpen(@PathParam(value = "cubeName") cubeName: String, session: Session) {
        olapTrace.open(cubeName, session)
    }

    @OnClose
    fun onClose(@PathParam(value = "cubeName") cubeName: String, session: Session) {
        olapTrace.close(cubeName, session);
    }
}
