/*
 * Configures a kotlinx.serialization Json builder for cloud payloads: compact output, defaults and
 * nulls always written, unknown keys ignored.
 */
@file:JvmName("SharedCloudUtilsKt")

package vet.inpulse.shared.cloud

import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.serializersModuleOf
import vet.inpulse.shared.utils.UuidAsStringSerializer

public fun JsonBuilder.defaultCloudConfiguration() {
    prettyPrint = false
    encodeDefaults = true
    explicitNulls = true
    ignoreUnknownKeys = true

    // Registers UuidAsStringSerializer as the contextual serializer for Uuid.
    serializersModule = serializersModuleOf(Uuid::class, UuidAsStringSerializer)
}
