/*
 * Passes the organization id to insertOrgIfNotExist and reports any exception as a failed Result.
 */
package vet.inpulse.core.client.database.application.impl

import kotlin.uuid.Uuid

suspend fun ApplicationDBConnectorImpl.saveOrganization(orgId: Uuid): Result<Unit> = try {
    insertOrgIfNotExist(orgId)
    Result.success(Unit)
} catch (ex: Exception) {
    Result.failure(ex)
}
