/*
 * Factory object that builds a TimeBackupCommandExecutor from a given HttpOlapServer and
 * OlapAgency.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.TimeBackupCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object CoreServiceTimeBackupClosure : Function2<HttpOlapServer, OlapAgency, TimeBackupCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency) = TimeBackupCommandExecutor(p1 , p2)
}
