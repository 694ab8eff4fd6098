/*
 * Creates the Jetty server for the OLAP web service and reads its HTTPS settings. getHttpsConf
 * turns the configured mode and key-store entries into an HttpsConf, or null for plain HTTP. build
 * then returns either a plain server on the port or one with a single connector whose factory
 * chain adds TLS from a PKCS12 key store.
 */
package kd.bos.olap.server.security.ssl

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olapServer2.common.Paths

import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.OptionalSslConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory

object HttpServerBuilder {
    fun build(port: Int, httpsConf: HttpsConf?): Server {
        // No conf, or HttpOnly mode, gives Jetty's default HTTP connector on the port.
        if (httpsConf == null || httpsConf.supportHttpsEnum == SupportHttpsEnum.HttpOnly) {
            return Server(port)
        }
        val server = Server()

        // HTTP Configuration
        val http_config = HttpConfiguration()
        http_config.secureScheme = "https"
        // The secure port is this same port because one connector carries the TLS traffic.
        http_config.securePort = port
        val src = SecureRequestCustomizer()
        http_config.addCustomizer(src)

        // HTTP connector
        val http = HttpConnectionFactory(http_config)

        // ssl/tls
        val sslContextFactory = SslContextFactory.Server()
        sslContextFactory.keyStoreType = "PKCS12"
        sslContextFactory.keyStorePath = httpsConf.keyStorePath
        // The key store file doubles as the trust store, and its password also unlocks the private
        // key.
        sslContextFactory.trustStorePath = httpsConf.keyStorePath
        sslContextFactory.setKeyStorePassword(httpsConf.keyStorePassword)
        sslContextFactory.setKeyManagerPassword(httpsConf.keyStorePassword)

        // SSL HTTP Factory
        val ssl = SslConnectionFactory(sslContextFactory, org.eclipse.jetty.http.HttpVersion.HTTP_1_1.asString())

        // OptionalSslConnectionFactory inspects the first bytes: a TLS handshake goes on to ssl,
        // anything else goes straight to http, so both schemes share one port.
        val connector = if (httpsConf.supportHttpsEnum == SupportHttpsEnum.HttpsAndHttp) {
            // both https and http
            ServerConnector(server,
                OptionalSslConnectionFactory(ssl, org.eclipse.jetty.http.HttpVersion.HTTP_1_1.asString()),
                ssl,
                http)
        } else if (httpsConf.supportHttpsEnum == SupportHttpsEnum.HttpsOnly) {
            // TLS only: ssl decrypts every connection, then hands it to the HTTP/1.1 factory.
            ServerConnector(server, ssl, http)
        } else {
            throw IllegalArgumentException("Failed requirement.")
        }
        connector.port = port
        server.addConnector(connector)
        return server
    }

    fun getHttpsConf(confPath: String, configItems: WebOlapConfigItemCollection): HttpsConf? {
        // Lowercased so "HTTPS" also matches; any other value, e.g. "ftp", falls back to HttpOnly.
        val supportHttpString = configItems.httpsModeConfigItem.value!!.lowercase()
        val supportHttpsEnum = when (supportHttpString) {
            "https" -> SupportHttpsEnum.HttpsOnly
            "http&https" -> SupportHttpsEnum.HttpsAndHttp
            else -> SupportHttpsEnum.HttpOnly
        }

        if (supportHttpsEnum != SupportHttpsEnum.HttpOnly) {
            val keyStorePath = configItems.keyStorePathConfigItem.value
            val keyStorePassword = configItems.keyStorePasswordConfigItem.value
            // Both entries resolve under confPath, and the password entry names a file whose first
            // line is the password; if either is blank this returns null and build serves plain
            // HTTP.
            if (keyStorePath.isNotBlank() && keyStorePassword.isNotBlank()) {
                val keyStoreFilePath = Paths.get(confPath, keyStorePath).toString()
                val keyStorePasswordFilePath = Paths.get(confPath, keyStorePassword).toString()
                val password = BufferedReader(FileReader(File(keyStorePasswordFilePath))).use { it.readLine() }
                return HttpsConf(supportHttpsEnum, keyStoreFilePath, password)
            }
        }
        return null
    }

    class HttpsConf(
        val supportHttpsEnum: SupportHttpsEnum,
        val keyStorePath: String,
        val keyStorePassword: String
    )
}
