/*
 * Converts EcgAnalysis to and from JSON through one shared Json setup that ignores unknown keys
 * and writes default values, and looks up EcgLead entries by name; decoding failures are logged
 * and give null instead of throwing.
 */
package vet.inpulse.core.models.utils

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.log.coreLogModule

private val logger = coreLogModule.getLogger("EcgAnalysis")

private val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

fun EcgAnalysis.Companion.deserializeOrNull(serialized: String?): EcgAnalysis? {
    if (serialized == null) return null
    return try {
        // Decoding into a nullable type lets a literal JSON null give null as well.
        json.decodeFromString<EcgAnalysis?>(serialized)
    } catch (ex: SerializationException) {
        logger.w(ex) { "Failed to deserialize EcgAnalysis: $serialized" }
        null
    }
}

fun EcgAnalysis.serialize(
    extraJsonConfig: (JsonBuilder.() -> Unit)? = null,
): String {
    // Extra settings are layered onto a copy of the shared setup, leaving it untouched.
    val thisJson = extraJsonConfig?.let { Json(json, extraJsonConfig) } ?: json
    return thisJson.encodeToString(this)
}

// Matches the lead name case-insensitively, ignoring dashes in the input.
fun EcgLead.Companion.parseOrNull(name: String): EcgLead? {
    // The first matching entry in declaration order wins; no match gives null.
    return EcgLead.entries.firstOrNull {
        it.toString().equals(name.replace("-", ""), ignoreCase = true)
    }
}
