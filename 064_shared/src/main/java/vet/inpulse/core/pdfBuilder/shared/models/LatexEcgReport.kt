/*
 * Models a report as an ordered list of pages, each serialized through the sealed page type.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

@Serializable
data class LatexEcgReport(
    val pages: List<LatexPdfPage>
)
