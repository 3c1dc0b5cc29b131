/*
 * Serves as the transaction body that replaces an organization's stored configuration. It deletes
 * the existing rows, then inserts one row per map entry, keyed by the configuration's name.
 */
package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.TransactionWithoutReturn
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.OrgConfigurationEntity
import vet.inpulse.core.models.model.OrgConfiguration

internal class SaveOrgConfigurationsBlock(
    val impl: ApplicationDBConnectorImpl,
    val userConfigurations: Map<OrgConfiguration, String?>,
    val orgId: Uuid
) : (TransactionWithoutReturn) -> Unit {
    override fun invoke(transaction: TransactionWithoutReturn) {
        // Deletion and inserts both use orgId, so only that organization's rows are replaced.
        impl.dbGeneral.deleteAllOrgConfigurations(orgId)
        // A null value is stored as null, and an empty map leaves the organization with no
        // configuration rows.
        userConfigurations.forEach {
            impl.dbGeneral.saveOrgConfiguration(
                OrgConfigurationEntity(
                    orgId,
                    it.key.name,
                    it.value
                )
            )
        }
    }
}
