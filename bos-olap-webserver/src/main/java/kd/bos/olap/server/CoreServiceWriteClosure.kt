/*
 * Factory object that builds a WriteCommandExecutor from a given HttpOlapServer and OlapAgency.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.WriteCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object CoreServiceWriteClosure : Function2<HttpOlapServer, OlapAgency, WriteCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = WriteCommandExecutor(p1 , p2)
}
