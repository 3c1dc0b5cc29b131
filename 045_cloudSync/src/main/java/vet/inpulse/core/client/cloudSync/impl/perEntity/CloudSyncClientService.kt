package vet.inpulse.core.client.cloudSync.impl.perEntity

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import vet.inpulse.core.models.cloud.ApiSyncResult
import vet.inpulse.core.models.cloud.dto.EcgReportDTO
import vet.inpulse.core.models.cloud.dto.EstablishmentDTO
import vet.inpulse.core.models.cloud.dto.OwnerDTO
import vet.inpulse.core.models.cloud.dto.PatientDTO
import vet.inpulse.core.models.cloud.dto.RecordDTO
import vet.inpulse.core.models.cloud.dto.RecordDataDTO
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO
import vet.inpulse.core.models.cloud.dto.VeterinarianDTO

/**
 * Builds a one-line summary of a sync result for logs, e.g. "ServerSyncTime: 5. Downloaded: 2.
 * SavedSuccessfully: 3. Rejected: 0. Failed: 1. ".
 */
fun <T> ApiSyncResult<T>.ref(): String = when (this) {
    is ApiSyncResult.V1 -> {
        buildString {
            append("ServerSyncTime: $syncTime. ")
            append("Downloaded: ${downloadList.size}. ")
            append("SavedSuccessfully: ${updateSyncTime.size}. ")
            append("Rejected: ${rejected.size}. ")
            append("Failed: $failedToSave. ")
        }
    }
}

/**
 * Gives a readable label for an entity; types not listed here fall back to "Other-Type".
 */
fun SynchronizableDTO.reference(): String =
    when (this) {
        is EstablishmentDTO -> name
        is OwnerDTO -> name
        is PatientDTO -> name
        is VeterinarianDTO -> name
        is RecordDTO -> buildString {
            // A null refCode is skipped along with its separator, so the label starts with the
            // date.
            refCode?.let {
                append(it)
                append(" - ")
            }
            append(recordStart.toLocalDateTimeString())
        }

        is EcgReportDTO -> when (this) {
            is EcgReportDTO.V1 -> buildString {
                append("EcgReport ")
                append(reportDate.toLocalDateTimeString())
            }
        }

        is RecordDataDTO -> "${type()}-($id)"
        else -> "Other-Type"

    }

/**
 * Treats the Long as epoch milliseconds and renders it in the device's current time zone, so the
 * same value reads differently on devices in other zones.
 */
@OptIn(ExperimentalTime::class)
private fun Long.toLocalDateTimeString(): String =
    Instant.fromEpochMilliseconds(this)
        .toLocalDateTime(TimeZone.currentSystemDefault())
        .toString()
