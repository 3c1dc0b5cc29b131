/*
 * Maps one row of loadEntitiesToBeUploaded, given as 23 untyped values, to a NibpResultEntity. The
 * vararg invoke checks the count and converts each position to its field type. The typed invoke
 * then forwards the values in order to the entity constructor. The entity keeps lastModified,
 * serverLastSyncTime and syncError exactly as read from the row.
 */
package vet.inpulse.core.client.database.recordData

import kotlin.jvm.functions.FunctionN
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.NibpResultEntity

/**
 * Default row mapper of `NibpResultQueries.loadEntitiesToBeUploaded`, building a [NibpResultEntity] from the 23
 * selected columns.
 */
internal object NibpResultUploadMapper : FunctionN<NibpResultEntity> {
    /**
     * Kept at 23 so it agrees with the require check and the typed parameter list. If it differed,
     * a caller that sizes its array by arity would pass a count that require rejects.
     */
    override val arity: Int
        get() = 23

    /**
     * id_ and orgId_ carry the row's id and orgId columns at positions 0 and 2; only their order,
     * not their names, decides where they go.
     */
    operator fun invoke(
        id_: Uuid,
        recordId: Uuid?,
        orgId_: Uuid,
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
        // Every parameter is passed once, in declaration order. Adding a column therefore means
        // adding it at the same position here, in the parameter list and in the vararg casts.
        return NibpResultEntity(
            id_,
            recordId,
            orgId_,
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

    /**
     * For example, a timestamp of 5000L at index 6 stays 5000 through toLong(), while
     * systolicIndex at index 7 is narrowed to Int.
     */
    override fun invoke(vararg args: Any?): NibpResultEntity {
        // The length is checked first, so a short row fails with IllegalArgumentException and the
        // message below rather than with an index error.
        require(args.size == 23) { "Expected 23 arguments" }
        // Non-null columns use a bare cast, so a null in any of them throws; numeric ones go
        // through Number so a Long column value fits an Int field, truncating if out of range.
        // pulsePerMinute is converted the same way and stays null when the column is null.
        return invoke(
            id_ = args[0] as Uuid,
            recordId = args[1] as Uuid?,
            orgId_ = args[2] as Uuid,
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
