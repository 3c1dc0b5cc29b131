/*
 * Test fixture builders that each return one anesthesia-record model object, with realistic
 * defaults so a test names only the fields it cares about. Each builder passes its parameters
 * straight to one model constructor and fixes the fields that tests are not meant to vary.
 * Defaults are evaluated on every call, so timestamps come from nowUtc() at call time and ids are
 * fresh random Uuids unless one is passed. No state is shared between the builders, and they can
 * be called in any order.
 */
package test

import kotlin.time.Duration.Companion.days
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.InfusionTimeUnit
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.MonitorEventType
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpCuffSize
import vet.inpulse.core.models.record_data.PulsePerMinute
import vet.inpulse.shared.models.NibpProcedureRequest

/**
 * 30 days, which is 2,592,000,000 ms; YEAR_IN_MS below is 365 days, which is 31,536,000,000 ms,
 * with no leap-year adjustment.
 */
val MONTH_IN_MS = 30.days.inWholeMilliseconds
val YEAR_IN_MS = 365.days.inWholeMilliseconds

/**
 * Builds an AnestheticRecord with healthy-patient defaults: ASA I, normal hydration, no pain, calm
 * state and spontaneous ventilation. The unnamed 0L and null near the end fill, by position, the
 * two constructor parameters that follow lastModified, so callers cannot set them and a change in
 * the constructor's parameter order would shift them. Every Uuid reference except id defaults to
 * null, so the record points at no patient, staff member or establishment.
 */
fun createTestAnestheticRecord(
    recordStart: Long = nowUtc(),
    recordEnd: Long? = null,
    anestheticInductionMedication: String? = null,
    asaClassification: ASA = ASA.I,
    auxiliary1Id: Uuid? = null,
    auxiliary2Id: Uuid? = null,
    cardiacFrequency: Int? = 60,
    crt: Float? = 2f,
    establishmentId: Uuid? = null,
    hoursInFasting: Int? = 8,
    hydrationLevel: Hydration = Hydration.NORMAL,
    painScale: Pain = Pain.NO_PAIN,
    patientId: Uuid? = null,
    postAnestheticComments: String? = "Sem comentários adicionais",
    postAnestheticMedication: String? = "Dopamina 5mg",
    preEvalDrugs: String? = "Nenhum medicamento",
    preEvalExams: String? = "Todos os exames normais",
    preanestheticMedication: String? = "Propofol",
    procedureDescription: String? = "Castração",
    refCode: String? = "2763182",
    regionalBlock: String? = null,
    respiratoryFrequency: Int? = 15,
    responsibleId: Uuid? = null,
    state: PatientState = PatientState.CALM,
    surgeonId: Uuid? = null,
    temperature: Float? = 36.0f,
    ventilation: Ventilation = Ventilation.SPONTANEOUS,
    id: Uuid = Uuid.random(),
    deleted: Boolean = false,
    lastModified: Long = 0,
    dataUrl: String? = null,
    dataUploadTimestamp: Long? = null,
    dataHash: String? = null,
    recordExtraData: String? = null,
    metadata: RecordMetadata? = null,
    extraData: String? = null,
) = AnestheticRecord(
    recordStart = recordStart,
    recordEnd = recordEnd,
    anestheticInductionMedication = anestheticInductionMedication,
    asaClassification = asaClassification,
    auxiliary1Id = auxiliary1Id,
    auxiliary2Id = auxiliary2Id,
    cardiacFrequency = cardiacFrequency,
    crt = crt,
    establishmentId = establishmentId,
    hoursInFasting = hoursInFasting,
    hydrationLevel = hydrationLevel,
    painScale = painScale,
    patientId = patientId,
    postAnestheticComments = postAnestheticComments,
    postAnestheticMedication = postAnestheticMedication,
    preEvalDrugs = preEvalDrugs,
    preEvalExams = preEvalExams,
    preanestheticMedication = preanestheticMedication,
    procedureDescription = procedureDescription,
    regionalBlock = regionalBlock,
    respiratoryFrequency = respiratoryFrequency,
    responsibleId = responsibleId,
    state = state,
    surgeonId = surgeonId,
    temperature = temperature,
    ventilation = ventilation,
    refCode = refCode,
    dataUrl = dataUrl,
    dataUploadTimestamp = dataUploadTimestamp,
    dataHash = dataHash,
    id = id,
    deleted = deleted,
    lastModified = lastModified,
    0L,
    null,
    recordExtraData = recordExtraData,
    metadata = metadata,
    extraData = extraData,
)

/**
 * Builds a single-dose infusion: continuous is false, finalTime is null and timeUnit is fixed to
 * HOURS. The default timestamp is 60 * 1000 = 60,000 ms before the current UTC time.
 */
fun createTestBolusDrugInfusion(
    id: Uuid? = Uuid.random(),
    amount: Float = 1f,
    drugId: Int = 2,
    timestamp: Long = nowUtc() - 60 * 1000,
    dosageUnit: DrugDosageUnit = DrugDosageUnit.MG_PER_KG,
): DrugInfusionElement {
    return DrugInfusionElement(
        drugId = drugId,
        amount = amount,
        continuous = false,
        timestamp = timestamp,
        finalTime = null,
        timeUnit = InfusionTimeUnit.HOURS,
        id = id,
        dosageUnit = dosageUnit,
    )
}

/**
 * Builds a continuous infusion whose initialTime is stored in the element's timestamp field. By
 * default it starts one minute ago and ends now; the two nowUtc() calls are separate, so the span
 * is about 60,000 ms and may differ by a few ms. A null finalTime is passed through unchanged.
 */
fun createTestContinuousDrugInfusion(
    id: Uuid? = Uuid.random(),
    amount: Float = 1f,
    drugId: Int = 2,
    initialTime: Long = nowUtc() - 60 * 1000,
    finalTime: Long? = nowUtc(),
    dosageUnit: DrugDosageUnit = DrugDosageUnit.MG_PER_KG,
): DrugInfusionElement {
    return DrugInfusionElement(
        drugId = drugId,
        amount = amount,
        continuous = true,
        timestamp = initialTime,
        finalTime = finalTime,
        timeUnit = InfusionTimeUnit.HOURS,
        id = id,
        dosageUnit = dosageUnit,
    )
}

/**
 * Builds a monitor event whose description and type are stored in the eventDescription and
 * eventType fields; by default it is a CUSTOM event stamped with the current time.
 */
fun createTestMonitorEvent(
    timestamp: Long = nowUtc(),
    type: MonitorEventType = MonitorEventType.CUSTOM,
    description: String = "some event happened!",
    id: Uuid? = Uuid.random(),
): MonitorEventElement {
    return MonitorEventElement(
        timestamp = timestamp,
        eventDescription = description,
        eventType = type,
        id = id,
    )
}

/**
 * Builds a NIBP result by wrapping the three integer pressures into BloodPressures, in systolic,
 * mean, diastolic order. The default calculated indexes (300/500/700) and stored indexes
 * (301/501/701) differ by one, so a test can tell which set was read. A null pulsePerMinute stays
 * null; any other value is wrapped in PulsePerMinute. The two -1 values, false, the NEONATE_2 cuff
 * and the request built with maxPressure 200 and deflationSlope 8 are fixed and cannot be set from
 * here.
 */
fun createTestNibpResult(
    id: Uuid = Uuid.random(),
    timestamp: Long = nowUtc(),
    diastolicValue: Int = 80,
    meanValue: Int = 100,
    systolicValue: Int = 120,
    pulsePerMinute: Int? = null,
    calculatedBloodPressureIndexes: BloodPressureIndexes = BloodPressureIndexes(
        BloodPressureIndex.Systolic(300),
        BloodPressureIndex.Mean(500),
        BloodPressureIndex.Diastolic(700),
    ),
    bloodPressureIndexes: BloodPressureIndexes = BloodPressureIndexes(
        BloodPressureIndex.Systolic(301),
        BloodPressureIndex.Mean(501),
        BloodPressureIndex.Diastolic(701),
    ),
    version: String? = null,
): NibpResultElement {
    return NibpResultElement(
        id,
        timestamp,
        BloodPressures(
            BloodPressure.Systolic(systolicValue),
            BloodPressure.Mean(meanValue),
            BloodPressure.Diastolic(diastolicValue),
        ),
        -1,
        calculatedBloodPressureIndexes,
        bloodPressureIndexes,
        -1,
        false,
        pulsePerMinute?.let { PulsePerMinute(it) },
        NibpCuffSize.NEONATE_2,
        NibpProcedureRequest.create(maxPressure = 200, deflationSlope = 8),
        version,
    )
}
