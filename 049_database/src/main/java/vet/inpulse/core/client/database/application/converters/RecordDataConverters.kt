package vet.inpulse.core.client.database.application.converters

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import vet.inpulse.core.client.database.DrugInfusionEntity
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.client.database.databaseLogModule
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.InfusionTimeUnit
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpCuffSize
import vet.inpulse.core.models.record_data.PulsePerMinute
import vet.inpulse.shared.models.NibpProcedureRequest

@OptIn(ExperimentalUuidApi::class)
private val logger = databaseLogModule.getLogger("RecordDataConverters")

@OptIn(ExperimentalSerializationApi::class)
private val deviceInfoJson = Json {
    // Stored JSON with extra fields still decodes instead of failing.
    ignoreUnknownKeys = true
}

/**
 * Converts a blood-pressure result to a database row. Unlike the other converters, the element's
 * deleted flag is kept. The cuff size is stored by enum name and the request as serialized text;
 * both may be null. Sync state is reset to unsynced, with serverLastSyncTime 0 and no sync error,
 * for every write.
 */
@OptIn(ExperimentalUuidApi::class)
fun NibpResultElement.toDbEntity(
    recordId: Uuid,
    lastModified: Long,
    orgId: Uuid
) = NibpResultEntity(
    id = id ?: Uuid.random(),
    recordId = recordId,
    orgId = orgId,
    systolicValue = bloodPressureValues.systolic.value,
    meanValue = bloodPressureValues.mean.value,
    diastolicValue = bloodPressureValues.diastolic.value,
    timestamp = timestamp,
    systolicIndex = bloodPressureIndexes.systolic.value,
    meanIndex = bloodPressureIndexes.mean.value,
    diastolicIndex = bloodPressureIndexes.diastolic.value,
    leftTrimIndex = leftTrimIndex,
    rightTrimIndex = rightTrimIndex,
    calculatedSystolicIndex = calculatedBloodPressureIndexes.systolic.value,
    calculatedMeanIndex = calculatedBloodPressureIndexes.mean.value,
    calculatedDiastolicIndex = calculatedBloodPressureIndexes.diastolic.value,
    pulsePerMinute = pulsePerMinute?.bpm,
    lastModified = lastModified,
    deleted = deleted,
    serverLastSyncTime = 0L,
    syncError = null,
    cuffSize = cuffSize?.name,
    request = request?.serialize(),
    algorithmVersion = version,
)

/**
 * Inverse of toDbEntity. cuffSize and request go back through NibpCuffSize.parse and
 * NibpProcedureRequest.fromJson, so their stored formats must match what those parsers accept.
 */
fun NibpResultEntity.toModel() = NibpResultElement(
    id = id,
    timestamp = timestamp,
    bloodPressureValues = BloodPressures(
        systolic = BloodPressure.Systolic(systolicValue),
        mean = BloodPressure.Mean(meanValue),
        diastolic = BloodPressure.Diastolic(diastolicValue),
    ),
    calculatedBloodPressureIndexes = BloodPressureIndexes(
        systolic = BloodPressureIndex.Systolic(calculatedSystolicIndex),
        mean = BloodPressureIndex.Mean(calculatedMeanIndex),
        diastolic = BloodPressureIndex.Diastolic(calculatedDiastolicIndex),
    ),
    leftTrimIndex = leftTrimIndex,
    bloodPressureIndexes = BloodPressureIndexes(
        systolic = BloodPressureIndex.Systolic(systolicIndex),
        mean = BloodPressureIndex.Mean(meanIndex),
        diastolic = BloodPressureIndex.Diastolic(diastolicIndex),
    ),
    rightTrimIndex = rightTrimIndex,
    deleted = deleted,
    pulsePerMinute = pulsePerMinute?.let { PulsePerMinute(it) },
    cuffSize = NibpCuffSize.parse(cuffSize),
    request = NibpProcedureRequest.fromJson(request),
    version = algorithmVersion,
)

fun MonitorEventEntity.toModel() = MonitorEventElement(
    timestamp = timestamp,
    id = id,
    eventDescription = eventDescription,
    eventType = MonitorEventType.parse(eventType),
)

/**
 * Converts an event element to a database row. A null id gets a fresh random Uuid on every call.
 * deleted is always false here, and toModel does not read it back, so deletion is not carried
 * through these converters. Sync fields start unsynced.
 */
fun MonitorEventElement.toDbEntity(
    recordId: Uuid,
    lastModified: Long,
    orgId: Uuid,
) = MonitorEventEntity(
    id = id ?: Uuid.random(),
    recordId = recordId,
    orgId = orgId,
    eventDescription = eventDescription,
    timestamp = timestamp,
    eventType = eventType.dbValue,
    deleted = false,
    lastModified = lastModified,
    serverLastSyncTime = 0L,
    syncError = null
)

fun DrugInfusionEntity.toModel() = DrugInfusionElement(
    timestamp = initialTime,
    id = id,
    continuous = continuous,
    amount = amount,
    drugId = drugId,
    finalTime = finalTime,
    timeUnit = InfusionTimeUnit.parse(timeUnit),
    dosageUnit = DrugDosageUnit.parse(dosageUnit),
)

/**
 * Converts an infusion element to a database row. The element's timestamp is stored as
 * initialTime, and toModel maps it back. dosageUnit is stored with toString() but read back
 * through DrugDosageUnit.parse, so the two must keep accepting the same text. A null id gets a
 * fresh random Uuid, so converting the same id-less element twice gives two distinct rows. The row
 * is always written as not deleted and unsynced: serverLastSyncTime 0 and no sync error.
 */
fun DrugInfusionElement.toDbEntity(
    recordId: Uuid,
    lastModified: Long,
    orgId: Uuid,
) = DrugInfusionEntity(
    id = id ?: Uuid.random(),
    recordId = recordId,
    orgId = orgId,
    amount = amount,
    continuous = continuous,
    drugId = drugId,
    finalTime = finalTime,
    initialTime = timestamp,
    timeUnit = timeUnit.dbValue,
    dosageUnit = dosageUnit.toString(),
    deleted = false,
    lastModified = lastModified,
    serverLastSyncTime = 0L,
    syncError = null
)
