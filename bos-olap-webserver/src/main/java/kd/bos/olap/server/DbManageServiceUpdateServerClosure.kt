/*
 * Supplies a factory that turns an HttpOlapServer and an OlapAgency into an
 * UpgradeServerCommandExecutor.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.UpgradeServerCommandExecutor
import kd.bos.olap.server.session.OlapAgency

/**
 * Because it implements a function type, this object can be passed wherever a builder taking a
 * server and an agency is expected.
 */
internal object DbManageServiceUpdateServerClosure : (HttpOlapServer, OlapAgency) -> UpgradeServerCommandExecutor {
    override fun invoke(server: HttpOlapServer, agency: OlapAgency): UpgradeServerCommandExecutor {
        return UpgradeServerCommandExecutor(server, agency)
    }
}
