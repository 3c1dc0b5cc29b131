/*
 * Saves an organization user through dbGeneral and, on success, returns the same user object it
 * was given; exceptions become failures.
 */
package vet.inpulse.core.client.database.application.impl

import vet.inpulse.core.client.database.OrganizationUser

suspend fun ApplicationDBConnectorImpl.saveUser(user: OrganizationUser): Result<OrganizationUser> = try {
    dbGeneral.saveUser(user)
    Result.success(user)
} catch (ex: Exception) {
    Result.failure(ex)
}
