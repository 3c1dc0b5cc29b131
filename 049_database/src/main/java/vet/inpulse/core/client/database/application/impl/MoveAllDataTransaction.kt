/*
 * Transaction body that moves patients, veterinarians, establishments and records from fromOrg to
 * the connector's current organisation.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.TransactionWithoutReturn

import kotlin.uuid.Uuid

internal class MoveAllDataTransaction(
    private val connector: ApplicationDBConnectorImpl,
    private val fromOrg: Uuid?
) : (TransactionWithoutReturn) -> Unit {
    override fun invoke(transaction: TransactionWithoutReturn) = with(transaction) {
        // Each move gets the current org id first and fromOrg second, and either may be null; the
        // current id is read again for every call.
        connector.dbGeneral.moveAllPatientsFromOrg(connector.currentOrgId.value, fromOrg)
        connector.dbGeneral.moveAllVeterinariansFromOrg(connector.currentOrgId.value, fromOrg)
        connector.dbGeneral.moveAllEstablishmentsFromOrg(connector.currentOrgId.value, fromOrg)
        connector.dbGeneral.moveAllRecordsFromOrg(connector.currentOrgId.value, fromOrg)
    }
}
