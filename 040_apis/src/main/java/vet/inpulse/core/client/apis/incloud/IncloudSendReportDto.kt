/*
 * Defines a serializable report payload as a sealed interface whose subclasses are versions, all
 * exposing a report request id.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.Uuid
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Serializable
sealed interface IncloudSendReportDto {

    val reportRequestId: Uuid

    /**
     * When encoded through the sealed interface, SerialName supplies the discriminator value "V1".
     * Each subclass needs a distinct name.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        @Serializable(with = UuidAsStringSerializer::class)
        override val reportRequestId: Uuid,
        val reportDate: Long,
        val conclusion: String,
        val comments: String,
        val analysisUrl: String,
        val pdfUrl: String,
        val reportMessage: String,
    ) : IncloudSendReportDto
}
