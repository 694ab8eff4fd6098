/*
 * Factory object that builds a QueryCommandExecutor from a given HttpOlapServer and OlapAgency.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.QueryCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object CoreServiceQueryClosure : Function2<HttpOlapServer, OlapAgency, QueryCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = QueryCommandExecutor(p1 , p2)
}
