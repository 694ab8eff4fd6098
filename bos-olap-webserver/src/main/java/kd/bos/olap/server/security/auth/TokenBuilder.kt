/*
 * Builds RS256 JWTs from signed user info, prefixed with the OAuth protocol text, and parses them
 * back after verifying the signature and expiry.
 */
package kd.bos.olap.server.security.auth

import io.jsonwebtoken.Claims
import io.jsonwebtoken.ExpiredJwtException
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Date
import kd.bos.olap.tools.Res

object  TokenBuilder {
    val EXPIRATION = 30 * 60
    val REMEMBEREXPIRATION = 24 * 3600

    private const val ISSUER = "Example Issuer"

    /**
     * Returns the expiry in ms, cut to whole seconds because JWT stores exp in seconds, plus the
     * lifetime. For example, now 1000500 ms with 1800 s gives 2800000. Without the cut, the expiry
     * parsed back would differ from the signed one.
     */
    fun getExpirationDate(remember: Boolean = false): Pair<Long,Int>{
        val second = if(remember) REMEMBEREXPIRATION else EXPIRATION
        val expiry = System.currentTimeMillis() + second * 1000
        return Pair(expiry/1000*1000, second)
    }

    fun build(signOlapUserInfo: SignOlapUserInfo,
              protocol: String = OlapAuthSecurityManager.OAuth_PROTOCOL,
              privateKey: PrivateKey): String{

        // The signature claim covers the user fields; RS256 with the private key covers the whole
        // token.
        val token =  Jwts.builder()
            .setIssuer(ISSUER)
            .setAudience(signOlapUserInfo.name)
            .setExpiration(Date(signOlapUserInfo.expiry))
            .setIssuedAt(Date())
            .claim("roles", signOlapUserInfo.roles)
            .claim("permissions", signOlapUserInfo.permissions)
            .claim("echo",signOlapUserInfo.echo)
            .claim("host",signOlapUserInfo.host)
            .claim("signature",signOlapUserInfo.signature)
            .signWith(SignatureAlgorithm.RS256,privateKey)
            .compact()
        return protocol + token
    }

    fun parser(token: String, publicKey: PublicKey):SignOlapUserInfo{
        // Assumes the token starts with the protocol prefix and strips that many characters.
        val noHeaderToken = token.substring(OlapAuthSecurityManager.OAuth_PROTOCOL.length)
        try {
            // 用公钥验证，私钥保密，因此只接受自己签发的 Token
            val body = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(noHeaderToken).body as Claims
            return parserSignOlapUserInfo(body)
        }catch (e:ExpiredJwtException){
            // Only expiry is mapped here; other parse or signature errors propagate unchanged.
            throw Res.getRuntimeException(Res.TokenBuilderException_1, token)
        }
    }

    private fun parserSignOlapUserInfo(claims: Claims):SignOlapUserInfo{
        // A missing claim becomes the text "null" through toString.
        val olapUserInfo = OlapUserInfo(
            name = claims.audience,
            roles = claims["roles"].toString(),
            permissions = claims ["permissions"].toString(),
            echo = claims["echo"].toString(),
            host = claims["host"].toString(),
            expiry = claims.expiration.time
        )
        return SignOlapUserInfo(olapUserInfo, claims["signature"].toString())
    }

}
