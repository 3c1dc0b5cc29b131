/*
 * Holds one stored result row as an immutable value and pairs it with the column adapters that
 * SQLDelight needs to convert between the row's Kotlin types and its text and integer columns.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

/**
 * Each field mirrors one column; nullable fields such as recordId and pulsePerMinute may be absent
 * in a row.
 */
data class NibpResultEntity(
    val id: Uuid,
    val recordId: Uuid?,
    val orgId: Uuid,
    val systolicValue: Int,
    val meanValue: Int,
    val diastolicValue: Int,
    val timestamp: Long,
    val systolicIndex: Int,
    val meanIndex: Int,
    val diastolicIndex: Int,
    val leftTrimIndex: Int,
    val rightTrimIndex: Int,
    val calculatedSystolicIndex: Int,
    val calculatedMeanIndex: Int,
    val calculatedDiastolicIndex: Int,
    val pulsePerMinute: Int?,
    val lastModified: Long,
    val deleted: Boolean,
    val serverLastSyncTime: Long,
    val syncError: String?,
    val cuffSize: String?,
    val request: String?,
    val algorithmVersion: String?,
) {

    /**
     * Supplies one adapter per column whose Kotlin type differs from its storage: Uuid fields map
     * to String, and Int fields map to Long. Fields already of a stored type, like timestamp or
     * syncError, get no adapter here.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val recordIdAdapter: ColumnAdapter<Uuid, String>,
        val orgIdAdapter: ColumnAdapter<Uuid, String>,
        val systolicValueAdapter: ColumnAdapter<Int, Long>,
        val meanValueAdapter: ColumnAdapter<Int, Long>,
        val diastolicValueAdapter: ColumnAdapter<Int, Long>,
        val systolicIndexAdapter: ColumnAdapter<Int, Long>,
        val meanIndexAdapter: ColumnAdapter<Int, Long>,
        val diastolicIndexAdapter: ColumnAdapter<Int, Long>,
        val leftTrimIndexAdapter: ColumnAdapter<Int, Long>,
        val rightTrimIndexAdapter: ColumnAdapter<Int, Long>,
        val calculatedSystolicIndexAdapter: ColumnAdapter<Int, Long>,
        val calculatedMeanIndexAdapter: ColumnAdapter<Int, Long>,
        val calculatedDiastolicIndexAdapter: ColumnAdapter<Int, Long>,
        val pulsePerMinuteAdapter: ColumnAdapter<Int, Long>,
    )

}
