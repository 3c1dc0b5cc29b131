/*
 * Holds one ECG report tied to its record; the cardiologist's id and name may be null.
 */
package vet.inpulse.core.models.model

import kotlin.uuid.Uuid

data class EcgReportItem(
    val reportId: Uuid,
    val recordId: Uuid,
    val reportDate: Long,
    val cardiologistId: Uuid?,
    val cardiologistName: String?,
    val conclusion: String,
    val comments: String,
)
