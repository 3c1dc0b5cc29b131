/*
 * Converts one row of loadUsingRecordIdAndTimestamp, supplied as 23 untyped values in select
 * order, into a NibpResultEntity. The vararg invoke checks the length and casts each slot. The
 * typed invoke then passes everything to the entity constructor in that same order, so position is
 * the only link between a column and a field.
 */
package vet.inpulse.core.client.database.recordData

import kotlin.jvm.functions.FunctionN
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.NibpResultEntity

/**
 * Default row mapper of `NibpResultQueries.loadUsingRecordIdAndTimestamp`, building a [NibpResultEntity] from the 23
 * selected columns.
 */
internal object NibpResultTimestampMapper : FunctionN<NibpResultEntity> {
    /**
     * The value 23 is repeated in the require check and matches the typed parameter count.
     * FunctionN is needed because the fixed Function interfaces go only up to 22 parameters.
     */
    override val arity: Int
        get() = 23

    /**
     * timestamp_ is the row's timestamp column, the seventh value, and is stored unchanged in the
     * entity.
     */
    operator fun invoke(
        id: Uuid,
        recordId_: Uuid?,
        orgId: Uuid,
        systolicValue: Int,
        meanValue: Int,
        diastolicValue: Int,
        timestamp_: Long,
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
        // The nullable fields recordId_, pulsePerMinute and the four trailing strings pass through
        // as null when absent; every other argument is non-null by type.
        return NibpResultEntity(
            id,
            recordId_,
            orgId,
            systolicValue,
            meanValue,
            diastolicValue,
            timestamp_,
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

    /**
     * The Boolean at index 17 must already arrive as a Boolean, because unlike the numeric values
     * it is not converted through Number.
     */
    override fun invoke(vararg args: Any?): NibpResultEntity {
        // A wrong length throws IllegalArgumentException here rather than an out-of-bounds error.
        require(args.size == 23) { "Expected 23 arguments" }
        // For example a Long of 120 at index 3 becomes systolicValue 120 through Number.toInt();
        // pulsePerMinute at index 15 is converted the same way and stays null when it is null.
        return invoke(
            id = args[0] as Uuid,
            recordId_ = args[1] as Uuid?,
            orgId = args[2] as Uuid,
            systolicValue = (args[3] as Number).toInt(),
            meanValue = (args[4] as Number).toInt(),
            diastolicValue = (args[5] as Number).toInt(),
            timestamp_ = (args[6] as Number).toLong(),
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
