/*
 * Singleton factory that hands back a new CloseCommandExecutor wrapping the given HttpOlapServer
 * and OlapAgency each time it is invoked.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.CloseCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceCloseResultClosure: Function2<HttpOlapServer, OlapAgency, CloseCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency): CloseCommandExecutor {
        return CloseCommandExecutor(p1, p2)
    }
}
