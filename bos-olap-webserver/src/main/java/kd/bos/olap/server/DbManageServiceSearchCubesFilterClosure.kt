/*
 * Holds one OlapServer and, per call, returns whatever map that server's getCubeProperties gives
 * for the string argument.
 */
package kd.bos.olap.server

import kd.bos.olapServer2.server.OlapServer

internal class DbManageServiceSearchCubesFilterClosure(private val server: OlapServer) : Function1<String, Map<String, String>> {
    override fun invoke(p1: String): Map<String, String> {
        return  server.getCubeProperties(p1)
    }
}
