/*
 * Serves as the transaction body that clears the record's data of the given type, then saves
 * dataList under that record and organization.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.TransactionWithoutReturn
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordDataElement
import vet.inpulse.core.models.model.RecordDataType

internal class UpdateRecordDataBlock<T : RecordDataElement>(
    private val type: RecordDataType,
    private val impl: ApplicationDBConnectorImpl,
    private val recordId: Uuid,
    private val dataList: Collection<T>,
    private val orgId: Uuid
) : (TransactionWithoutReturn) -> Unit {
    override fun invoke(transaction: TransactionWithoutReturn) {
        // Clearing comes before saving, so dataList replaces the record's data of this type
        // instead of adding to it.
        impl.clearAllDataFromRecord(type, recordId)
        impl.saveAllNewData(dataList, recordId, orgId)
    }
}
