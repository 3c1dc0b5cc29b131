/*
 * Holds one anesthetic record as a data class of mostly nullable clinical fields keyed by a Uuid,
 * with a nested Adapter that groups SQLDelight ColumnAdapters for storing it. The Adapter lets the
 * database layer convert Uuid, Int and Float values to and from String, Long and Double columns.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import kotlin.uuid.Uuid

/**
 * Only id is non-null, so a record can exist with every clinical field empty, and code that reads
 * it must handle null for each of them.
 */
data class AnestheticRecordEntity(
    val id: Uuid,
    val anestheticInductionMedication: String?,
    val asaClassification: Int?,
    val auxiliary1Id: Uuid?,
    val auxiliary2Id: Uuid?,
    val cardiacFrequency: Int?,
    val crt: Float?,
    val hoursInFasting: Int?,
    val hydrationLevel: Int?,
    val painScale: Int?,
    val postAnestheticComments: String?,
    val postAnestheticMedication: String?,
    val preEvalDrugs: String?,
    val preEvalExams: String?,
    val preanestheticMedication: String?,
    val procedureDescription: String?,
    val regionalBlock: String?,
    val respiratoryFrequency: Int?,
    val state: Int?,
    val surgeonId: Uuid?,
    val temperature: Float?,
    val ventilation: Int?,
    val extraData: String?,
) {
    /**
     * Holds one adapter for each field that is not a String: 4 Uuid, 8 Int and 2 Float. String
     * fields such as extraData get none because they are stored as they are.
     */
    class Adapter(
        val idAdapter: ColumnAdapter<Uuid, String>,
        val asaClassificationAdapter: ColumnAdapter<Int, Long>,
        val auxiliary1IdAdapter: ColumnAdapter<Uuid, String>,
        val auxiliary2IdAdapter: ColumnAdapter<Uuid, String>,
        val cardiacFrequencyAdapter: ColumnAdapter<Int, Long>,
        val crtAdapter: ColumnAdapter<Float, Double>,
        val hoursInFastingAdapter: ColumnAdapter<Int, Long>,
        val hydrationLevelAdapter: ColumnAdapter<Int, Long>,
        val painScaleAdapter: ColumnAdapter<Int, Long>,
        val respiratoryFrequencyAdapter: ColumnAdapter<Int, Long>,
        val stateAdapter: ColumnAdapter<Int, Long>,
        val surgeonIdAdapter: ColumnAdapter<Uuid, String>,
        val temperatureAdapter: ColumnAdapter<Float, Double>,
        val ventilationAdapter: ColumnAdapter<Int, Long>,
    )
}
