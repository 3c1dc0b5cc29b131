/*
 * Turns an OIDC token into a valid Authentication by parsing its access token as a JWT and reading
 * claims from its payload. The organization and telemedicine-center lists are decoded from JSON
 * claims. A missing claim gives an empty list, and a decode failure also gives an empty list after
 * a logged warning.
 */
package vet.inpulse.core.models.cloud.auth

import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import vet.inpulse.shared.log.coreLogModule

@OptIn(ExperimentalEncodingApi::class, ExperimentalUnsignedTypes::class)
fun OidcToken.toAuthentication(): Authentication.Valid {
    // getOrThrow rethrows a parse failure. The email and refresh token use !!, so a missing value
    // throws rather than producing an Authentication.
    val jwt = Jwt.parse(this.access_token).getOrThrow()
    return Authentication.Valid(
        jwt.sub,
        jwt.email!!,
        jwt.name ?: "",
        jwt.parseOrganizations(),
        jwt.parseTelemedicineCenters(),
        this.id_token,
        this.access_token,
        this.refresh_token!!,
        jwt.payload.toMap(),
        jwt.picture,
    )
}

private val logger = coreLogModule.getLogger("Auth")

/**
 * DO NOT MAKE PUBLIC!
 */
private fun Jwt.parseOrganizations(): List<OrganizationMetadata> {
    // When the claim is absent, an empty list is returned without logging. Only decode failures
    // are logged as warnings.
    val jsonOrgs = payload["organizations"] ?: return emptyList()
    logger.v { "Parsing organizations from json: $jsonOrgs" }
    return try {
        Json.decodeFromJsonElement(ListSerializer(OrganizationMetadata.serializer()), jsonOrgs)
    } catch (e: Exception) {
        logger.w{"Failed to parse organizations from json: $jsonOrgs - $e"}
        emptyList()
    }
}

fun Jwt.parseTelemedicineCenters(): List<TelemedicineCenterMetadata> {
    val jsonTeles = payload["telemedicineCenters"] ?: return emptyList()
    return try {
        Json.decodeFromJsonElement(ListSerializer(TelemedicineCenterMetadata.serializer()), jsonTeles)
    } catch (e: Exception) {
        logger.w{"Failed to parse telemedicine centers from json: $jsonTeles - $e"}
        emptyList()
    }
}
