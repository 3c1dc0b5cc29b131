/*
 * Converts drug infusion, NIBP result and monitor event rows between local database entities and
 * their cloud DTOs, in both directions. Entity-to-DTO functions turn Uuid ids into strings with
 * toString, always build the V1 variant, and map serverLastSyncTime onto serverSyncTime.
 * DTO-to-entity functions parse the string ids back with toUuid, take the organisation id from the
 * caller, and set syncError to null. Each when has only a V1 branch and is used as a value, so V1
 * must be the only subtype the compiler sees. A new DTO version therefore stops these functions
 * compiling until a branch is added.
 */
package vet.inpulse.core.client.cloudSync.converters

import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.DrugInfusionEntity
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.models.cloud.dto.DrugInfusionDTO
import vet.inpulse.core.models.cloud.dto.MonitorEventDTO
import vet.inpulse.core.models.cloud.dto.NibpResultDTO
import vet.inpulse.shared.utils.toUuid

/**
 * orgId and syncError are not passed to the DTO, so neither leaves the device through this
 * mapping.
 */
fun DrugInfusionEntity.toDTO(): DrugInfusionDTO {
    return DrugInfusionDTO.V1(
        id = id.toString(),
        amount = amount,
        continuous = continuous,
        drugId = drugId,
        initialTime = initialTime,
        finalTime = finalTime,
        timeUnit = timeUnit,
        dosageUnit = dosageUnit,
        deleted = deleted,
        lastModified = lastModified,
        recordId = recordId.toString(),
        serverSyncTime = serverLastSyncTime,
    )
}

/**
 * The caller supplies orgId because this mapping reads no organisation from the DTO. The entity's
 * recordId gets the parsed DTO recordId, and the other fields are copied unchanged.
 */
fun DrugInfusionDTO.toDbEntity(orgId: Uuid): DrugInfusionEntity {
    return when (this) {
        is DrugInfusionDTO.V1 -> DrugInfusionEntity(
            id = id.toUuid(),
            recordId = recordId.toUuid(),
            orgId = orgId,
            amount = amount,
            continuous = continuous,
            drugId = drugId,
            initialTime = initialTime,
            finalTime = finalTime,
            timeUnit = timeUnit,
            dosageUnit = dosageUnit,
            deleted = deleted,
            lastModified = lastModified,
            serverLastSyncTime = serverSyncTime,
            syncError = null,
        )
    }
}

/**
 * Both the calculated indices and the plain indices are sent, together with the trim indices, so
 * the server receives the measured values and the positions they came from.
 */
fun NibpResultEntity.toDTO(): NibpResultDTO {
    return NibpResultDTO.V1(
        id = id.toString(),
        recordId = recordId.toString(),

        calculatedDiastolicIndex = calculatedDiastolicIndex,
        calculatedMeanIndex = calculatedMeanIndex,
        calculatedSystolicIndex = calculatedSystolicIndex,
        diastolicIndex = diastolicIndex,
        meanIndex = meanIndex,
        systolicIndex = systolicIndex,

        rightTrimIndex = rightTrimIndex,
        leftTrimIndex = leftTrimIndex,

        cuffSize = cuffSize,
        request = request,
        algorithmVersion = algorithmVersion,

        timestamp = timestamp,
        systolicValue = systolicValue,
        meanValue = meanValue,
        diastolicValue = diastolicValue,
        pulsePerMinute = pulsePerMinute,

        lastModified = lastModified,
        deleted = deleted,
        serverSyncTime = serverLastSyncTime,
    )
}

/**
 * syncError is reset to null because a row built from server data has just synced
 * successfully.
 */
fun NibpResultDTO.toDbEntity(orgId: Uuid): NibpResultEntity {
    // Named arguments make the order of fields here free. Every DTO field shown in toDTO has a
    // matching entity field, so a round trip loses only orgId and syncError.
    return when (this) {
        is NibpResultDTO.V1 -> NibpResultEntity(
            id = id.toUuid(),
            recordId = recordId.toUuid(),
            orgId = orgId,

            calculatedDiastolicIndex = calculatedDiastolicIndex,
            calculatedMeanIndex = calculatedMeanIndex,
            calculatedSystolicIndex = calculatedSystolicIndex,
            diastolicIndex = diastolicIndex,
            meanIndex = meanIndex,
            systolicIndex = systolicIndex,

            rightTrimIndex = rightTrimIndex,
            leftTrimIndex = leftTrimIndex,

            systolicValue = systolicValue,
            meanValue = meanValue,
            diastolicValue = diastolicValue,
            timestamp = timestamp,
            pulsePerMinute = pulsePerMinute,

            lastModified = lastModified,
            deleted = deleted,
            serverLastSyncTime = serverSyncTime,
            syncError = null,

            cuffSize = cuffSize,
            request = request,
            algorithmVersion = algorithmVersion,
        )
    }
}

/**
 * Only id and recordId are converted. The event type and description are copied as they are.
 */
fun MonitorEventEntity.toDTO(): MonitorEventDTO {
    return MonitorEventDTO.V1(
        id = id.toString(),
        recordId = recordId.toString(),
        deleted = deleted,
        lastModified = lastModified,
        serverSyncTime = serverLastSyncTime,
        timestamp = timestamp,
        eventType = eventType,
        eventDescription = eventDescription,
    )
}

/**
 * Binding this to dto makes the property reads explicit; the mapping matches the other converters,
 * including clearing syncError.
 */
fun MonitorEventDTO.toDbEntity(orgId: Uuid): MonitorEventEntity {
    return when (val dto = this) {
        is MonitorEventDTO.V1 -> MonitorEventEntity(
            id = dto.id.toUuid(),
            recordId = dto.recordId.toUuid(),
            orgId = orgId,
            deleted = dto.deleted,
            serverLastSyncTime = dto.serverSyncTime,
            eventDescription = dto.eventDescription,
            eventType = dto.eventType,
            lastModified = dto.lastModified,
            timestamp = dto.timestamp,
            syncError = null,
        )
    }
}
