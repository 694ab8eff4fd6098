/*
 * Factory object that builds a ComputingCommandExecutor from a given HttpOlapServer and
 * OlapAgency.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.ComputingCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object CoreServiceComputingClosure : Function2<HttpOlapServer, OlapAgency, ComputingCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = ComputingCommandExecutor(p1 , p2)
}
