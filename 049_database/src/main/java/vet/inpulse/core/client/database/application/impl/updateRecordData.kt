/*
 * Writes a record's data elements of one type in a single database transaction tied to the current
 * organization; failures become a failed Result.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordDataElement
import vet.inpulse.core.models.model.RecordDataType

suspend fun ApplicationDBConnectorImpl.updateRecordData(type: RecordDataType, recordId: Uuid, dataList: Collection<RecordDataElement>): Result<Unit> = try {
    // With no current org this throws before any transaction opens, and the catch below returns it
    // as a failure.
    val orgId = currentOrgId.value ?: error("current org is null")
    db.transaction {
        UpdateRecordDataTransaction(type, this@updateRecordData, recordId, dataList, orgId)(this)
    }
    Result.success(Unit)
} catch (ex: Exception) {
    Result.failure(ex)
}
