/*
 * Stateless singleton whose invoke returns a new BenchmarkCommandExecutor built from its
 * HttpOlapServer and OlapAgency arguments.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.BenchmarkCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceRunBenchmarkTaskClosure : Function2<HttpOlapServer, OlapAgency, BenchmarkCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = BenchmarkCommandExecutor(p1, p2)
}
