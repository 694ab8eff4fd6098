/*
 * Factory object that builds a RecoveryCommandExecutor from a given HttpOlapServer and OlapAgency.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.RecoveryCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object CoreServiceRecoveryClosure : Function2<HttpOlapServer, OlapAgency, RecoveryCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = RecoveryCommandExecutor(p1 , p2)
}
