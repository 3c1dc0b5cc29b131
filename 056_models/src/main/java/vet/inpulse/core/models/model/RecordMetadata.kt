/*
 * Converts record metadata to and from JSON through one shared Json instance. The sealed
 * interface's serializer writes each subtype under its serial name and uses that name to pick the
 * subtype when decoding.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.coreLogModule

@Serializable
sealed interface RecordMetadata {
    companion object {
        /**
         * Unknown keys are skipped, so JSON carrying extra fields still decodes.
         */
        private val json = Json { ignoreUnknownKeys = true }

        private val logger: LoggerInterface = coreLogModule.getLogger("RecordMetadata")

        /**
         * Returns null instead of throwing on any parse exception, and logs the raw input.
         */
        fun fromJson(stringMeta: String): RecordMetadata? {
            return try {
                json.decodeFromString(serializer(), stringMeta)
            } catch (ex: Exception) {
                logger.e(ex) { "Failed to parse record metadata: $stringMeta" }
                null
            }
        }
    }

    fun serialize(): String = json.encodeToString(serializer(), this)

    @Serializable
    @SerialName("V1")
    data class V1(
        val hostMetadata: HostMetadata?,
        val deviceConnections: List<DeviceConnectionMetadata>,
    ) : RecordMetadata
}
