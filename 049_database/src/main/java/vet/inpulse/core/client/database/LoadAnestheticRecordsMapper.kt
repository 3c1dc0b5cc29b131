/*
 * Builds an AnestheticRecordEntityView from 40 values, given either as typed arguments or as one
 * untyped positional array. It has the same slot layout as the other anesthetic mappers in this
 * package. The untyped invoke confirms the count, casts each position to the parameter type at the
 * same index and hands the values to the typed invoke, which assigns them by name. Any change to
 * one list's order must be mirrored in the other, and the arity and the require check must stay at
 * 40.
 */
package vet.inpulse.core.client.database

import kotlin.jvm.functions.FunctionN
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * FunctionN is the Kotlin interface for functions with more than 22 parameters. It gives this
 * mapping a single vararg entry for all 40 values.
 */
internal object LoadAnestheticRecordsMapper : FunctionN<AnestheticRecordEntityView> {
    /**
     * Must match the require count and the typed parameter count, since FunctionN callers rely on
     * it.
     */
    override val arity: Int
        get() = 40

    /**
     * The typed entry copies values without conversion or validation. The non-null parameters are
     * id, recordType, recordStart, deleted, lastModified and serverLastSyncTime.
     */
    public operator fun invoke(
        id: Uuid,
        anestheticInductionMedication: String?,
        asaClassification: Int?,
        auxiliary1Id: Uuid?,
        auxiliary2Id: Uuid?,
        cardiacFrequency: Int?,
        crt: Float?,
        hoursInFasting: Int?,
        hydrationLevel: Int?,
        painScale: Int?,
        postAnestheticComments: String?,
        postAnestheticMedication: String?,
        preEvalDrugs: String?,
        preEvalExams: String?,
        preanestheticMedication: String?,
        procedureDescription: String?,
        regionalBlock: String?,
        respiratoryFrequency: Int?,
        state: Int?,
        surgeonId: Uuid?,
        temperature: Float?,
        ventilation: Int?,
        extraData: String?,
        recordType: RecordType,
        patientId: Uuid?,
        establishmentId: Uuid?,
        responsibleId: Uuid?,
        orgId: Uuid?,
        recordStart: Long,
        recordEnd: Long?,
        refCode: String?,
        dataUploadTimestamp: Long?,
        dataUrl: String?,
        dataHash: String?,
        deleted: Boolean,
        lastModified: Long,
        serverLastSyncTime: Long,
        syncError: String?,
        metadata: String?,
        recordExtraData: String?,
    ) = AnestheticRecordEntityView(
        id = id,
        anestheticInductionMedication = anestheticInductionMedication,
        asaClassification = asaClassification,
        auxiliary1Id = auxiliary1Id,
        auxiliary2Id = auxiliary2Id,
        cardiacFrequency = cardiacFrequency,
        crt = crt,
        hoursInFasting = hoursInFasting,
        hydrationLevel = hydrationLevel,
        painScale = painScale,
        postAnestheticComments = postAnestheticComments,
        postAnestheticMedication = postAnestheticMedication,
        preEvalDrugs = preEvalDrugs,
        preEvalExams = preEvalExams,
        preanestheticMedication = preanestheticMedication,
        procedureDescription = procedureDescription,
        regionalBlock = regionalBlock,
        respiratoryFrequency = respiratoryFrequency,
        state = state,
        surgeonId = surgeonId,
        temperature = temperature,
        ventilation = ventilation,
        extraData = extraData,
        recordType = recordType,
        patientId = patientId,
        establishmentId = establishmentId,
        responsibleId = responsibleId,
        orgId = orgId,
        recordStart = recordStart,
        recordEnd = recordEnd,
        refCode = refCode,
        dataUploadTimestamp = dataUploadTimestamp,
        dataUrl = dataUrl,
        dataHash = dataHash,
        deleted = deleted,
        lastModified = lastModified,
        serverLastSyncTime = serverLastSyncTime,
        syncError = syncError,
        metadata = metadata,
        recordExtraData = recordExtraData,
    )

    /**
     * Slot i is cast to typed parameter i. A mismatched class throws ClassCastException, and so
     * does a null in slot 0, 23, 28, 34, 35 or 36.
     */
    override operator fun invoke(vararg args: Any?): AnestheticRecordEntityView {
        // A wrong length is rejected with IllegalArgumentException before any value is read or
        // cast.
        require(args.size == 40) { "Expected 40 arguments" }
        // Only slots 28, 35 and 36 widen through Number.toLong(), so an Int 60 there becomes 60L.
        // Every other numeric slot needs the exact boxed type: Int for 2, 5, 7, 8, 9, 17, 18 and
        // 21; Float for 6 and 20; Long for 29 and 31. Slot 34 takes only a Boolean, so 0 or 1
        // fails there.
        return invoke(
            args[0] as Uuid,
            args[1] as String?,
            args[2] as Int?,
            args[3] as Uuid?,
            args[4] as Uuid?,
            args[5] as Int?,
            args[6] as Float?,
            args[7] as Int?,
            args[8] as Int?,
            args[9] as Int?,
            args[10] as String?,
            args[11] as String?,
            args[12] as String?,
            args[13] as String?,
            args[14] as String?,
            args[15] as String?,
            args[16] as String?,
            args[17] as Int?,
            args[18] as Int?,
            args[19] as Uuid?,
            args[20] as Float?,
            args[21] as Int?,
            args[22] as String?,
            args[23] as RecordType,
            args[24] as Uuid?,
            args[25] as Uuid?,
            args[26] as Uuid?,
            args[27] as Uuid?,
            (args[28] as Number).toLong(),
            args[29] as Long?,
            args[30] as String?,
            args[31] as Long?,
            args[32] as String?,
            args[33] as String?,
            args[34] as Boolean,
            (args[35] as Number).toLong(),
            (args[36] as Number).toLong(),
            args[37] as String?,
            args[38] as String?,
            args[39] as String?,
        )
    }
}
