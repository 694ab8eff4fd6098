/*
 * Factory object that builds a RecoveryOlapCommandExecutor from a given HttpOlapServer and
 * OlapAgency.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.RecoveryOlapCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object CoreServiceRecoveryOlapClosure : Function2<HttpOlapServer, OlapAgency, RecoveryOlapCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = RecoveryOlapCommandExecutor(p1 , p2)
}
