/*
 * Serves as a SQLDelight transaction body that replaces one record's data of a given type: it
 * clears that type's data for the record, then saves the new list under the organization id.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.TransactionWithoutReturn
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordDataElement
import vet.inpulse.core.models.model.RecordDataType

internal class UpdateRecordDataTransaction(
    val type: RecordDataType,
    val impl: ApplicationDBConnectorImpl,
    val recordId: Uuid,
    val dataList: Collection<RecordDataElement>,
    val orgId: Uuid
) : (TransactionWithoutReturn) -> Unit {
    override fun invoke(transaction: TransactionWithoutReturn) {
        impl.clearAllDataFromRecord(type, recordId)
        impl.saveAllNewData(dataList, recordId, orgId)
    }
}
