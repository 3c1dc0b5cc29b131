/*
 * Carries one ECG export's details as a serializable record; comments and drugs are non-null,
 * while the other text fields may be null.
 */
package vet.inpulse.app.shared.analysis.ecg.export

import kotlinx.serialization.Serializable

/**
 * The annotation lets kotlinx.serialization encode and decode this record through its serializer.
 */
@Serializable
data class EcgExportRecord(
    val refCode: String?,
    val date: Long,
    val responsibleName: String?,
    val requesterName: String?,
    val comments: String,
    val drugs: String,
    val establishmentName: String?,
    val establishmentAddress: String?,
)
