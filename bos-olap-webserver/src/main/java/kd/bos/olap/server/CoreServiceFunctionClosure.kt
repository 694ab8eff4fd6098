/*
 * Factory object that builds a FunctionCommandExecutor from a given HttpOlapServer and OlapAgency.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.FunctionCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object CoreServiceFunctionClosure : Function2<HttpOlapServer, OlapAgency, FunctionCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = FunctionCommandExecutor(p1 , p2)
}
