/*
 * Hashes and checks user-info signatures, splits a Base64 "a:b" pair, and holds an RSA key pair
 * for JWT tokens. The pair is made once per instance, so a token verifies only with the public key
 * of the instance that signed it.
 */
package kd.bos.olap.server.security.auth

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Base64
import kd.bos.olap.tools.Res
import org.apache.shiro.authz.UnauthorizedException
import org.apache.shiro.crypto.hash.Sha512Hash

class OlapAuthSecurityManager{
    companion object{
        const val OAuth_PROTOCOL:String = "OAuth "

        /**
         * Salted SHA-512 of "key:value", with key as the salt, returned as text; signing and
         * checking must pass matching arguments for the results to agree.
         */
        fun hash(key: String, value:String):String = Sha512Hash("$key:$value", key).toString()

         fun check(key: String, value: String, sign: String) {
            if (hash(key, value) != sign) {
                throw Res.getRuntimeException(Res.OlapAuthSecurityManagerException_1)
            }
        }

        /**
         * Empty input is unauthorized; the decoded text must split at ":" into exactly two parts,
         * else require throws.
         */
        fun decodeBase64(baseCode: String):Pair<String, String>{
            if(baseCode.isEmpty()){
                throw  UnauthorizedException(Res.HttpCommandExecutorException_1)
            }
            val res = String(Base64.getDecoder().decode(baseCode.toByteArray())).split(":")
            require(res.size == 2)
            return Pair(res[0],res[1])
        }
    }

    private val keyPair: KeyPair
    private fun generateKeyPair(): KeyPair{
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048)
        return gen.generateKeyPair()
    }

    init {
        keyPair = generateKeyPair()
    }

    fun getJwtPublicKey(): PublicKey {
        return keyPair.public
    }

    fun getJwtPrivateKey(): PrivateKey {
        return keyPair.private
    }

}
