/*
 * Upserts one ECG record as a transaction body. The base record is written first. Then the ECG row
 * is updated when its id exists, or inserted otherwise.
 */
package vet.inpulse.core.client.database.utils

import app.cash.sqldelight.TransactionWithoutReturn

import vet.inpulse.core.client.database.EcgRecordEntity
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.SynchronizableQueries

/**
 * Upsert transaction for ECG records (also inserts/updates the base record).
 */
internal class EcgUpsertTransaction(
    private val queries: SynchronizableQueries,
    private val record: RecordEntity,
    private val ecg: EcgRecordEntity,
) : (TransactionWithoutReturn) -> Unit {
    override fun invoke(transaction: TransactionWithoutReturn) = with(queries) {
        upsertBaseRecord(queries, record)

        // A null result means no ECG row has this id, so the insert branch runs.
        if (ecgRecordExists(ecg.id).executeAsOneOrNull() != null) {
            // Only drugs, comments, requestorId and extraData are rewritten, matched on id.
            updateEcgRecord(
                drugs = ecg.drugs,
                comments = ecg.comments,
                requestorId = ecg.requestorId,
                extraData = ecg.extraData,
                id = ecg.id,
            )
        } else {
            insertEcgRecord(ecg)
        }
    }
}
