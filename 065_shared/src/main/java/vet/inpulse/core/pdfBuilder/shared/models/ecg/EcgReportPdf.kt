/*
 * Serializable ECG report holding its pages in list order, each encoded as its concrete page
 * subtype.
 */
package vet.inpulse.core.pdfBuilder.shared.models.ecg

import kotlinx.serialization.Serializable

@Serializable
data class EcgReportPdf(
    val pages: List<EcgPdfPage>,
)
