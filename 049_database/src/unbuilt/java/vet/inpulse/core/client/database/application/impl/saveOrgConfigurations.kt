/*
 * Saves organization-level configuration flags, one Boolean per configuration type, inside a
 * dbGeneral transaction; any exception becomes a failed Result.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid

suspend fun ApplicationDBConnectorImpl.saveOrgConfigurations(
    userConfigurations: Map<vet.inpulse.core.models.model.UserConfigurationType, Boolean>,
    orgId: Uuid
): Result<Unit> = try {
    dbGeneral.transaction {
        saveOrgConfigurationsTransaction(userConfigurations, orgId)
    }
    Result.success(Unit)
} catch (ex: Exception) {
    Result.failure(ex)
}
