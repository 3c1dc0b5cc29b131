/*
 * Groups page kinds into one sealed, serializable family, so kotlinx.serialization can encode any
 * page polymorphically by its concrete subtype.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.Serializable

@Serializable
sealed interface LatexPdfPage
