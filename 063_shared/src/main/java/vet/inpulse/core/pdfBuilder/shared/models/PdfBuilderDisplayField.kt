/*
 * Serializable pair of a label and its value, both non-null strings.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

@Serializable
data class PdfBuilderDisplayField(
    val label: String,
    val value: String,
)
