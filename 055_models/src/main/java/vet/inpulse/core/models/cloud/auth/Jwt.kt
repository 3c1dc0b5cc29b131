/*
 * Splits a compact three-part JWT string on its first two dots, base64-decodes each part, and
 * builds a Jwt. The header is decoded into JwtHeader, the payload is kept as a JsonObject, and the
 * standard claims are copied out of it. The raw header and payload segments are kept as they
 * arrived.
 */
package vet.inpulse.core.models.cloud.auth

import kotlin.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okio.ByteString.Companion.decodeBase64

class Jwt private constructor(
    val header: JwtHeader,
    val payload: JsonObject,
    val signature: ByteArray,

    val iss: String,
    val aud: String,
    val sub: String,
    val iat: Instant,
    val exp: Instant,

    // Optional claims, null when absent from the payload
    val email: String?,
    val name: String?,
    val picture: String?,

    private val headerBase64: String,
    private val payloadBase64: String,
) {
    /**
     * Shows only the claims, leaving out the header, payload, signature bytes and raw segments.
     */
    override fun toString(): String =
        "Jwt(iss='$iss', aud='$aud', sub='$sub', iat=$iat, exp=$exp, email=$email, name=$name, picture=$picture)"

    companion object {
        /**
         * Because of runCatching, any failed require, checkNotNull, null assertion or JSON error
         * becomes Result.failure rather than being thrown.
         */
        fun parse(rawJwt: String): Result<Jwt> = runCatching {
            val headerSplit = rawJwt.indexOf(".")
            // Rejects a string with no dot (index -1) and one whose header is empty (index 0).
            require(headerSplit > 0) { "Could not find header delimiter." }
            val payloadSplit = rawJwt.indexOf(".", startIndex = headerSplit + 1)
            // For "h.p.s", headerSplit is 1 and payloadSplit is 3, so the signature starts at
            // index 4; a missing second dot gives -1 and fails here.
            require(payloadSplit > headerSplit) { "Could not find signature delimiter." }
            val headerBase64 = rawJwt.substring(0, headerSplit)
            val payloadBase64 = rawJwt.substring(headerSplit + 1, payloadSplit)
            // Everything after the second dot is the signature, including any further dots.
            val signatureBase64 = rawJwt.substring(payloadSplit + 1, rawJwt.lastIndex + 1)

            val signature = checkNotNull(signatureBase64.decodeBase64()) { "signature is not a valid base64 encoded value" }.toByteArray()
            val headerRaw = headerBase64.decodeBase64()!!.utf8()
            val payloadRaw = payloadBase64.decodeBase64()!!.utf8()

            // Header fields that JwtHeader does not declare are ignored instead of failing the
            // decode.
            val json = Json { ignoreUnknownKeys = true }
            val header = json.decodeFromString<JwtHeader>(headerRaw)
            val payload = json.parseToJsonElement(payloadRaw).jsonObject

            // The iss, aud, sub, iat and exp claims must exist, and iat and exp are read as epoch
            // seconds. A non-primitive value, such as an aud array, makes jsonPrimitive throw.
            Jwt(
                header = header,
                payload = payload,
                signature = signature,
                iss = payload["iss"]!!.jsonPrimitive.content,
                aud = payload["aud"]!!.jsonPrimitive.content,
                sub = payload["sub"]!!.jsonPrimitive.content,
                iat = Instant.fromEpochSeconds(payload["iat"]!!.jsonPrimitive.long),
                exp = Instant.fromEpochSeconds(payload["exp"]!!.jsonPrimitive.long),
                email = payload["email"]?.jsonPrimitive?.content,
                name = payload["name"]?.jsonPrimitive?.content,
                picture = payload["picture"]?.jsonPrimitive?.content,
                headerBase64 = headerBase64,
                payloadBase64 = payloadBase64,
            )
        }

        fun validate(jwt: Jwt, keySet: JwkSet): Result<Nothing> = runCatching {
            // First find the key matching the header's kid
            val secretKey = keySet.keys.first { it.kid == jwt.header.kid }
            jwt.signature

            // Next verify the signature
            TODO("verifying signature is harder than expected")
        }
    }
}
