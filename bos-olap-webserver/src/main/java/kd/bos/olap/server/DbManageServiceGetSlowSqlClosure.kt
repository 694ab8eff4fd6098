/*
 * Stateless singleton whose invoke returns a new TopProfileCommandExecutor built from its
 * HttpOlapServer and OlapAgency arguments, in order.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.TopProfileCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceGetSlowSqlClosure :
    Function2<HttpOlapServer, OlapAgency, TopProfileCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = TopProfileCommandExecutor(p1, p2)
}
