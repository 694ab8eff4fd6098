/*
 * Stateless singleton function that builds a fresh CancelCommandExecutor from the given
 * HttpOlapServer and OlapAgency on every invoke.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.CancelCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceCancelExecutingSessionsClosure: Function2<HttpOlapServer, OlapAgency, CancelCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency): CancelCommandExecutor {
        return CancelCommandExecutor(p1, p2)
    }

}
