package vet.inpulse.core.client.database.application.impl

import app.cash.sqldelight.TransactionWithoutReturn
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.OrgConfigurationEntity
import vet.inpulse.core.models.model.OrgConfiguration

/**
 * Transaction body that replaces an organization's stored configurations with the given map.
 */
internal class SaveOrgConfigurationsBlock(
    val impl: ApplicationDBConnectorImpl,
    val userConfigurations: Map<OrgConfiguration, String?>,
    val orgId: Uuid
) : (TransactionWithoutReturn) -> Unit {
    override fun invoke(transaction: TransactionWithoutReturn) {
        // Deletion uses the current organization while inserts use orgId; when they differ,
        // another organization's rows are cleared and orgId's old rows kept.
        impl.dbGeneral.deleteAllOrgConfigurations(impl.currentOrgId.value)
        // An empty map leaves no configurations after the delete.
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
