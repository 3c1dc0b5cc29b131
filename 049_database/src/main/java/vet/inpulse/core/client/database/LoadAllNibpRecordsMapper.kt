/*
 * Builds a NibpRecordEntityView from 26 values, given either as typed arguments or as one untyped
 * positional array. The untyped invoke checks the count, casts each slot to the type of the
 * parameter at the same position and calls the typed invoke. The typed invoke copies every value
 * into the constructor by name. Slots 0 to 8 hold the blood-pressure-specific values and slots 9
 * to 25 the shared record values. The arity, the require check and both lists must stay aligned at
 * 26.
 */
package vet.inpulse.core.client.database

import kotlin.jvm.functions.FunctionN
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType

/**
 * FunctionN is Kotlin's interface for functions with more than 22 parameters. Implementing it lets
 * this 26-value mapping be invoked through one vararg array.
 */
internal object LoadAllNibpRecordsMapper : FunctionN<NibpRecordEntityView> {
    /**
     * Must equal the count required below and the typed parameter count.
     */
    override val arity: Int
        get() = 26

    /**
     * The typed entry does no checks. Only id, recordType, recordStart, deleted, lastModified and
     * serverLastSyncTime are non-null.
     */
    public operator fun invoke(
        id: Uuid,
        drugsInCourse: String?,
        comments: String?,
        conclusion: String?,
        systolicPressureResult: String?,
        meanPressureResult: String?,
        diastolicPressureResult: String?,
        presentedResult: Long?,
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
    ) = NibpRecordEntityView(
        id = id,
        drugsInCourse = drugsInCourse,
        comments = comments,
        conclusion = conclusion,
        systolicPressureResult = systolicPressureResult,
        meanPressureResult = meanPressureResult,
        diastolicPressureResult = diastolicPressureResult,
        presentedResult = presentedResult,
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
     * A wrong class in any slot throws ClassCastException, and so does a null in slot 0, 9, 14,
     * 20, 21 or 22.
     */
    override operator fun invoke(vararg args: Any?): NibpRecordEntityView {
        // Any other length is rejected with IllegalArgumentException before any slot is read.
        require(args.size == 26) { "Expected 26 arguments" }
        // Slots 14, 21 and 22 widen through Number.toLong(), so an Int 42 becomes 42L. The
        // nullable slots 7, 15 and 17 must already hold a Long or null, and slot 20 must be a
        // Boolean.
        return invoke(
            args[0] as Uuid,
            args[1] as String?,
            args[2] as String?,
            args[3] as String?,
            args[4] as String?,
            args[5] as String?,
            args[6] as String?,
            args[7] as Long?,
            args[8] as String?,
            args[9] as RecordType,
            args[10] as Uuid?,
            args[11] as Uuid?,
            args[12] as Uuid?,
            args[13] as Uuid?,
            (args[14] as Number).toLong(),
            args[15] as Long?,
            args[16] as String?,
            args[17] as Long?,
            args[18] as String?,
            args[19] as String?,
            args[20] as Boolean,
            (args[21] as Number).toLong(),
            (args[22] as Number).toLong(),
            args[23] as String?,
            args[24] as String?,
            args[25] as String?,
        )
    }
}
