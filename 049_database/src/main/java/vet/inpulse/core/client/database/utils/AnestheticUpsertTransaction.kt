/*
 * Upserts one anesthetic record as a SQLDelight transaction body. The shared base record is
 * written first. Then the anesthetic row is updated when its id already exists, or inserted
 * otherwise. Because the class is a function of TransactionWithoutReturn, an instance can be
 * passed as the body, so both writes run in one transaction.
 */
package vet.inpulse.core.client.database.utils

import app.cash.sqldelight.TransactionWithoutReturn

import vet.inpulse.core.client.database.AnestheticRecordEntity
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.SynchronizableQueries

/**
 * Upsert transaction for anesthetic records (also inserts/updates the base record).
 */
internal class AnestheticUpsertTransaction(
    private val queries: SynchronizableQueries,
    private val record: RecordEntity,
    private val anesthetic: AnestheticRecordEntity,
) : (TransactionWithoutReturn) -> Unit {
    override fun invoke(transaction: TransactionWithoutReturn) = with(queries) {
        // The base record is written on every call, before the anesthetic row is touched, whether
        // that row is later updated or inserted.
        upsertBaseRecord(queries, record)

        // executeAsOneOrNull returns null when no row has this id, which sends control to the
        // insert branch. A non-null result selects the update. It throws if more than one row
        // matches.
        if (anestheticRecordExists(anesthetic.id).executeAsOneOrNull() != null) {
            // Each column is passed by name from the entity, with id selecting the row, so the
            // stored row takes the entity's current values.
            updateAnestheticRecord(
                anestheticInductionMedication = anesthetic.anestheticInductionMedication,
                asaClassification = anesthetic.asaClassification,
                auxiliary1Id = anesthetic.auxiliary1Id,
                auxiliary2Id = anesthetic.auxiliary2Id,
                cardiacFrequency = anesthetic.cardiacFrequency,
                crt = anesthetic.crt,
                hoursInFasting = anesthetic.hoursInFasting,
                hydrationLevel = anesthetic.hydrationLevel,
                painScale = anesthetic.painScale,
                postAnestheticComments = anesthetic.postAnestheticComments,
                postAnestheticMedication = anesthetic.postAnestheticMedication,
                preEvalDrugs = anesthetic.preEvalDrugs,
                preEvalExams = anesthetic.preEvalExams,
                preanestheticMedication = anesthetic.preanestheticMedication,
                procedureDescription = anesthetic.procedureDescription,
                regionalBlock = anesthetic.regionalBlock,
                respiratoryFrequency = anesthetic.respiratoryFrequency,
                state = anesthetic.state,
                surgeonId = anesthetic.surgeonId,
                temperature = anesthetic.temperature,
                ventilation = anesthetic.ventilation,
                extraData = anesthetic.extraData,
                id = anesthetic.id,
            )
        } else {
            // The whole entity goes to the insert as a single argument.
            insertAnestheticRecord(anesthetic)
        }
    }
}
