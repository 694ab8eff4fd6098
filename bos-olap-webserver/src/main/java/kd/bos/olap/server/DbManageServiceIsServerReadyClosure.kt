/*
 * Singleton function returning a fresh IsReadyCommandExecutor for each call, constructed from the
 * supplied HttpOlapServer and OlapAgency in order.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.IsReadyCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceIsServerReadyClosure : Function2<HttpOlapServer, OlapAgency, IsReadyCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency): IsReadyCommandExecutor {
        return IsReadyCommandExecutor(p1 , p2)
    }
}
