/*
 * Signs and checks RS256 JSON Web Tokens with one RSA private key given as base64 PKCS#8, and
 * publishes the matching public key as a JWKS. The public key is rebuilt from the private key's
 * modulus and exponent, and the key id is taken from a hash of that public key. The file also
 * makes random URL-safe tokens, checks PKCE S256 challenges and reads typed fields out of JSON
 * objects.
 */
package vet.inpulse.stubs.backend

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private val b64url = Base64.getUrlEncoder().withoutPadding()
private val random = SecureRandom()

fun base64Url(bytes: ByteArray): String = b64url.encodeToString(bytes)

fun randomToken(bytes: Int = 32): String = base64Url(ByteArray(bytes).also { random.nextBytes(it) })

fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

/** PKCE S256: BASE64URL(SHA256(ASCII(code_verifier))) must equal the code_challenge. */
fun pkceMatches(verifier: String, challenge: String): Boolean =
    MessageDigest.isEqual(base64Url(sha256(verifier)).toByteArray(), challenge.toByteArray())

/** RS256 JSON Web Tokens signed with the server's key, which the JWKS endpoint publishes. */
class Tokens(privateKeyPkcs8: String) {
    private val privateKey = KeyFactory.getInstance("RSA")
        .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyPkcs8))) as RSAPrivateCrtKey
    private val publicKey = KeyFactory.getInstance("RSA")
        .generatePublic(RSAPublicKeySpec(privateKey.modulus, privateKey.publicExponent)) as RSAPublicKey
    val kid: String = base64Url(MessageDigest.getInstance("SHA-256").digest(publicKey.encoded)).take(16)

    fun sign(claims: JsonObject): String {
        val header = buildJsonObject {
            put("alg", "RS256")
            put("typ", "JWT")
            put("kid", kid)
        }
        val input = base64Url(header.toString().toByteArray()) + "." + base64Url(claims.toString().toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(privateKey)
            update(input.toByteArray())
            sign()
        }
        return input + "." + base64Url(signature)
    }

    /** The claims of a token this server signed, or null; an expired token is refused unless [allowExpired]. */
    fun verify(token: String, now: Long, allowExpired: Boolean = false): JsonObject? = runCatching {
        val parts = token.split(".")
        if (parts.size != 3) return null
        val ok = Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update((parts[0] + "." + parts[1]).toByteArray())
            verify(Base64.getUrlDecoder().decode(parts[2]))
        }
        if (!ok) return null
        val claims = json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        val exp = claims["exp"]?.jsonPrimitive?.longOrNull ?: return null
        if (!allowExpired && exp * 1000 <= now) return null
        claims
    }.getOrNull()

    fun jwks(): JsonObject = buildJsonObject {
        put("keys", buildJsonArray {
            add(buildJsonObject {
                put("kty", "RSA")
                put("kid", kid)
                put("use", "sig")
                put("alg", "RS256")
                put("n", base64Url(publicKey.modulus.unsigned()))
                put("e", base64Url(publicKey.publicExponent.unsigned()))
            })
        })
    }

    private fun BigInteger.unsigned(): ByteArray = toByteArray().let { if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }

    companion object {
        fun newPrivateKey(): String = KeyPairGenerator.getInstance("RSA").run {
            initialize(2048)
            Base64.getEncoder().encodeToString(generateKeyPair().private.encoded)
        }
    }
}

fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonObject.flag(name: String) = (this[name] as? JsonPrimitive)?.booleanOrNull == true

fun JsonObject.long(name: String) = (this[name] as? JsonPrimitive)?.longOrNull

fun JsonObject.int(name: String) = (this[name] as? JsonPrimitive)?.intOrNull
