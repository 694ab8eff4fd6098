/*
 * Singleton factory: every call creates a separate SwitchMasterCommandExecutor from the supplied
 * HttpOlapServer and OlapAgency, keeping no state between calls.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.SwitchMasterCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceSwitchToMasterClosure :
    Function2<HttpOlapServer, OlapAgency, SwitchMasterCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency): SwitchMasterCommandExecutor {
        return SwitchMasterCommandExecutor(p1, p2);
    }
}
