/*
 * Holds one labelled text entry as a pair of plain strings that kotlinx.serialization can encode
 * and decode.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

@Serializable
data class DisplayField(
    val label: String,
    val value: String
)
