/*
 * Represents an OLAP session for an HTTP client, built from a cube name and an optional sandbox
 * identity passed to OlapSession.
 */
package kd.bos.olap.server

import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.server.OlapSession

class HttpOlapSession : OlapSession {
    public var clientVersion: Version

    init {
        // Starts at version "0" until a caller assigns the client's version.
        clientVersion = zeroVersion
    }

    companion object {
        internal val zeroVersion: Version = Version.createVersion("0")
        internal val oneVersion: Version = Version.createVersion("1")
        internal val authVersion: Version = Version.createVersion("2.688")
    }

    public constructor(cubeName: String, sandBoxIdentity: String? = null) : super(cubeName, sandBoxIdentity)
}
