/*
 * Holds one named lead's float samples for a report page; the samples may be null.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.Base64RawListFloatSerializer

@Serializable
data class EcgReportPageLeadData(
    val leadName: String,
    @Serializable(with = Base64RawListFloatSerializer::class)
    val data: List<Float>?,
)
