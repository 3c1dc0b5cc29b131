/*
 * Builds a NibpResultEntity from one row of loadNonDeletedFromRecord, given as 23 untyped values
 * in select order. The vararg invoke validates the count, casts each position to its field type
 * and delegates to the typed invoke. The typed invoke passes the values straight to the entity
 * constructor. The deleted flag is taken from the row as is; nothing here filters on it.
 */
package vet.inpulse.core.client.database.recordData

import kotlin.jvm.functions.FunctionN
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.NibpResultEntity

/**
 * Default row mapper of `NibpResultQueries.loadNonDeletedFromRecord`, building a [NibpResultEntity] from the 23
 * selected columns.
 */
internal object NibpResultNonDeletedMapper : FunctionN<NibpResultEntity> {
    /**
     * Must stay equal to the count in the require below and to the number of typed parameters; all
     * three are 23.
     */
    override val arity: Int
        get() = 23

    /**
     * These positional parameters mirror the selected columns. Reordering them without also
     * reordering the select and the constructor arguments would mix up fields.
     */
    operator fun invoke(
        id: Uuid,
        recordId_: Uuid?,
        orgId: Uuid,
        systolicValue: Int,
        meanValue: Int,
        diastolicValue: Int,
        timestamp: Long,
        systolicIndex: Int,
        meanIndex: Int,
        diastolicIndex: Int,
        leftTrimIndex: Int,
        rightTrimIndex: Int,
        calculatedSystolicIndex: Int,
        calculatedMeanIndex: Int,
        calculatedDiastolicIndex: Int,
        pulsePerMinute: Int?,
        lastModified: Long,
        deleted: Boolean,
        serverLastSyncTime: Long,
        syncError: String?,
        cuffSize: String?,
        request: String?,
        algorithmVersion: String?,
    ): NibpResultEntity {
        // For example, timestamp ends up in the entity's timestamp field only because both lists
        // keep it as the seventh value.
        return NibpResultEntity(
            id,
            recordId_,
            orgId,
            systolicValue,
            meanValue,
            diastolicValue,
            timestamp,
            systolicIndex,
            meanIndex,
            diastolicIndex,
            leftTrimIndex,
            rightTrimIndex,
            calculatedSystolicIndex,
            calculatedMeanIndex,
            calculatedDiastolicIndex,
            pulsePerMinute,
            lastModified,
            deleted,
            serverLastSyncTime,
            syncError,
            cuffSize,
            request,
            algorithmVersion,
        )
    }

    override fun invoke(vararg args: Any?): NibpResultEntity {
        // Rejects any other length with IllegalArgumentException before args is indexed.
        require(args.size == 23) { "Expected 23 arguments" }
        // Columns declared non-null use a plain cast, so a null there throws. Int fields go
        // through Number.toInt(), which keeps the low 32 bits, so a Long of 4294967416 (2^32 +
        // 120) becomes 120. pulsePerMinute at index 15 stays null when the column is null.
        return invoke(
            id = args[0] as Uuid,
            recordId_ = args[1] as Uuid?,
            orgId = args[2] as Uuid,
            systolicValue = (args[3] as Number).toInt(),
            meanValue = (args[4] as Number).toInt(),
            diastolicValue = (args[5] as Number).toInt(),
            timestamp = (args[6] as Number).toLong(),
            systolicIndex = (args[7] as Number).toInt(),
            meanIndex = (args[8] as Number).toInt(),
            diastolicIndex = (args[9] as Number).toInt(),
            leftTrimIndex = (args[10] as Number).toInt(),
            rightTrimIndex = (args[11] as Number).toInt(),
            calculatedSystolicIndex = (args[12] as Number).toInt(),
            calculatedMeanIndex = (args[13] as Number).toInt(),
            calculatedDiastolicIndex = (args[14] as Number).toInt(),
            pulsePerMinute = (args[15] as Number?)?.toInt(),
            lastModified = (args[16] as Number).toLong(),
            deleted = args[17] as Boolean,
            serverLastSyncTime = (args[18] as Number).toLong(),
            syncError = args[19] as String?,
            cuffSize = args[20] as String?,
            request = args[21] as String?,
            algorithmVersion = args[22] as String?,
        )
    }
}
