/*
 * Stateless singleton producing a new ExportCommandExecutor from the HttpOlapServer and OlapAgency
 * passed to each invoke.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.ExportCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceQueryClosure : Function2<HttpOlapServer, OlapAgency, ExportCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = ExportCommandExecutor(p1 , p2)
}
