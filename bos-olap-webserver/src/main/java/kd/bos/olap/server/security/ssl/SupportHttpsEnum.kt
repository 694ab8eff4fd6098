/*
 * Listening modes that getHttpsConf reads from config and build acts on.
 */
package kd.bos.olap.server.security.ssl

enum class SupportHttpsEnum {
    HttpOnly,
    HttpsOnly,
    HttpsAndHttp
}
