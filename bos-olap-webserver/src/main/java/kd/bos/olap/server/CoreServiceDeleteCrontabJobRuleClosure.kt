/*
 * Factory object that builds a DeleteJobCommandExecutor from a given HttpOlapServer and
 * OlapAgency.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.DeleteJobCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object CoreServiceDeleteCrontabJobRuleClosure : Function2<HttpOlapServer, OlapAgency, DeleteJobCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = DeleteJobCommandExecutor(p1 , p2)
}
