// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.server

import java.util.Locale
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.transactions.ITransaction

/**
 * What a command works on: the cube, the sandbox (when set, the command reads and writes the sandbox's
 * cells and no transaction), and the transaction it runs in.
 */
open class OlapSession(
    val cubeName: String,
    val sandBoxIdentity: String? = null,
    val transaction: ITransaction? = null
) {
    companion object {
        /** the language of the command running on this thread (the session pushes it into [OlapContext]) */
        fun getCurrentLocale(): Locale = OlapContext.tryGetContext(Locale::class.java) ?: Locale.getDefault()
    }
}
