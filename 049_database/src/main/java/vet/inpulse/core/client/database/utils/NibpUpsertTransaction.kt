/*
 * Upserts one NIBP record as a transaction body. The base record is written first. Then the NIBP
 * row is updated when its id already exists, or inserted otherwise.
 */
package vet.inpulse.core.client.database.utils

import app.cash.sqldelight.TransactionWithoutReturn

import vet.inpulse.core.client.database.NibpRecordEntity
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.SynchronizableQueries

/**
 * Upsert transaction for NIBP records (also inserts/updates the base record).
 */
internal class NibpUpsertTransaction(
    private val queries: SynchronizableQueries,
    private val record: RecordEntity,
    private val nibp: NibpRecordEntity,
) : (TransactionWithoutReturn) -> Unit {
    override fun invoke(transaction: TransactionWithoutReturn) = with(queries) {
        upsertBaseRecord(queries, record)

        // executeAsOneOrNull returns null when no row matches, which selects the insert. A found
        // row selects the update.
        if (nibpRecordExists(nibp.id).executeAsOneOrNull() != null) {
            // The three pressure results, presentedResult and the other listed columns are
            // overwritten together, matched on id.
            updateNibpRecord(
                drugsInCourse = nibp.drugsInCourse,
                comments = nibp.comments,
                conclusion = nibp.conclusion,
                systolicPressureResult = nibp.systolicPressureResult,
                meanPressureResult = nibp.meanPressureResult,
                diastolicPressureResult = nibp.diastolicPressureResult,
                presentedResult = nibp.presentedResult,
                extraData = nibp.extraData,
                id = nibp.id,
            )
        } else {
            // The whole entity is passed to the insert, its id included.
            insertNibpRecord(nibp)
        }
    }
}
