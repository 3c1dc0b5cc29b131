/*
 * Serializable report model that holds its pages as an ordered list.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

@Serializable
data class EcgReportPdf(
    val pages: List<EcgPdfPage>,
)
