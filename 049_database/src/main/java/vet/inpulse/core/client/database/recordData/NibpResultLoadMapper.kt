/*
 * Turns one row of the load query, passed as 23 loosely typed values, into a NibpResultEntity. The
 * untyped invoke checks the count, casts each slot by position and hands the values to the typed
 * invoke. The typed invoke then calls the entity constructor in the same order, so position is the
 * only link between a column and a field.
 */
package vet.inpulse.core.client.database.recordData

import kotlin.jvm.functions.FunctionN
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.NibpResultEntity

/**
 * Default row mapper of `NibpResultQueries.load`, building a [NibpResultEntity] from the 23 selected columns.
 */
internal object NibpResultLoadMapper : FunctionN<NibpResultEntity> {
    /**
     * Reports 23 to match both the require check and the typed parameter list. FunctionN is used
     * because Kotlin's fixed-arity function interfaces stop at 22 parameters.
     */
    override val arity: Int
        get() = 23

    /**
     * Parameters follow the column order of the select, which is also the constructor order; the
     * names only document positions.
     */
    operator fun invoke(
        id_: Uuid,
        recordId: Uuid?,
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
        // Arguments are positional and many neighbours share a type. Swapping two Int parameters
        // such as systolicValue and meanValue would still compile but would store values in the
        // wrong fields.
        return NibpResultEntity(
            id_,
            recordId,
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

    /**
     * Slot i of args must hold column i of the row; a value of the wrong type makes its cast throw
     * before any entity is built.
     */
    override fun invoke(vararg args: Any?): NibpResultEntity {
        // A row with 22 or 24 values fails here with IllegalArgumentException instead of with an
        // index or cast error further down.
        require(args.size == 23) { "Expected 23 arguments" }
        // Numeric columns are cast to Number and converted, so a Long from the driver becomes an
        // Int here; values above Int range wrap rather than fail. pulsePerMinute is converted the
        // same way and stays null when the column is null.
        return invoke(
            id_ = args[0] as Uuid,
            recordId = args[1] as Uuid?,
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
