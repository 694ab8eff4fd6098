/*
 * Presents a list of key/value properties and a body stream as an IOlapRequest, building a name
 * lookup from the list only when a property is first read.
 */
package kd.bos.olap.server.tcp

import java.io.InputStream
import kd.bos.olap.server.session.IOlapRequest
import kd.bos.olapServer2.common.PropertyBag

internal class TcpOlapRequest(private val extPropertiesList: MutableList<RequestMessageInfo.Property>, override val inputStream: InputStream) : IOlapRequest {
    /**
     * Null until the first getProperty call; the list is not reread afterwards, so later changes
     * to it go unseen.
     */
    private var _properties: Map<String, String>? = null

    /**
     * Returns default when the name is absent.
     */
    override fun getProperty(name: String, default: String): String {
        return (_properties ?: run {
            val properties = PropertyBag()
            extPropertiesList.forEach { properties[it.key] = it.value }
            properties.apply { _properties = this }
        })[name] ?: default
    }
}
