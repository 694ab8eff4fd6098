/*
 * Builds the immutable per-login context that OlapSession.login reads. The two create overloads
 * take raw header strings and differ only in how extension properties arrive, either as a JSON
 * object string or as a list of key/value properties. Both require an Authorization value, default
 * a missing locale and client version, and parse the encoding header.
 */
package kd.bos.olap.server.session

import java.util.HashMap
import java.util.Locale

import kd.bos.olap.server.HttpOlapSession
import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.Version

class SessionInfo private constructor(
        /** 用户当前地域 */
        val acceptLanguage: Locale,
        /** 客户端版本，例如：4.3.19.54.1 */
        val clientVersion: Version,
        /** Authorization请求头 */
        val authorization: String,
        /** 请求头，声明客户端是否支持压缩格式 */
        val acceptEncoding: AcceptEncodingContext,
        /** 自定义请求属性 */
        val extProperties: Map<String, String>?
) {

    companion object {

        /**
         * Null or empty falls back to the JVM default locale; otherwise the whole string becomes
         * the language, so "en_US" is not split into language and country.
         */
        private fun getLocale(localeStr: String?): Locale {
            return if (localeStr.isNullOrEmpty()) {
                Locale.getDefault()
            } else {
                Locale(localeStr)
            }
        }

        /**
         * An absent version defaults to HttpOlapSession.oneVersion instead of failing.
         */
        private fun getClientVersion(clientVersionStr: String?): Version {
            return if (clientVersionStr.isNullOrEmpty()) {
                HttpOlapSession.oneVersion
            } else {
                Version.createVersion(clientVersionStr)
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun getExtProperties(extPropertiesString: String?): Map<String, String>? {
            return if (extPropertiesString.isNullOrEmpty()) {
                null
            } else {
                // Jackson reads the JSON object into a HashMap, and the unchecked cast assumes its
                // values are strings.
                JsonHelper.mapper.readValue(extPropertiesString, HashMap::class.java) as Map<String, String>
            }
        }

        fun create(
                locale: String?,
                clientVersion: String?,
                authorization: String?,
                acceptEncoding: String?,
                extPropertiesString: String?): SessionInfo {
            // A null Authorization aborts creation with a bare RuntimeException, while an empty
            // string is accepted.
            if (authorization == null) throw RuntimeException()
            return SessionInfo(
                    getLocale(locale),
                    getClientVersion(clientVersion),
                    authorization,
                    AcceptEncodingContext.parseToAcceptEncoding(acceptEncoding),
                    getExtProperties(extPropertiesString)
            )
        }

        fun create(
                locale: String?,
                clientVersion: String?,
                authorization: String?,
                acceptEncoding: String?,
                extProperties: List<RequestMessageInfo.Property>): SessionInfo {
            if (authorization == null) throw RuntimeException()
            // A repeated key keeps its last value. An empty list gives an empty map rather than
            // null, and login pushes nothing in either case.
            var extPropertyMap = HashMap<String, String>()
            extProperties.forEach {
                extPropertyMap[it.key] = it.value
            }
            return SessionInfo(
                    getLocale(locale),
                    getClientVersion(clientVersion),
                    authorization,
                    AcceptEncodingContext.parseToAcceptEncoding(acceptEncoding),
                    extPropertyMap
            )
        }
    }
}
