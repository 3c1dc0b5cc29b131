/*
 * Common sealed type for ECG report pages, so kotlinx.serialization can encode each page
 * polymorphically by its subtype.
 */
package vet.inpulse.core.pdfBuilder.shared.models.ecg

import kotlinx.serialization.Serializable

@Serializable
sealed interface EcgPdfPage
