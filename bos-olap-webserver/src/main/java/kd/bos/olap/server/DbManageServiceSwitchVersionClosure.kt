/*
 * Singleton factory: every call creates a separate SwitchServerCommandExecutor from the supplied
 * HttpOlapServer and OlapAgency, keeping no state between calls.
 */
package kd.bos.olap.server

import kd.bos.olap.server.executor.SwitchServerCommandExecutor
import kd.bos.olap.server.session.OlapAgency

internal object DbManageServiceSwitchVersionClosure :
    Function2<HttpOlapServer, OlapAgency, SwitchServerCommandExecutor> {
    override fun invoke(p1: HttpOlapServer, p2: OlapAgency): SwitchServerCommandExecutor {
        return SwitchServerCommandExecutor(p1, p2);
    }
}
