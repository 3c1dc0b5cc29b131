/*
 * Reads the stored version number for one version type, giving a successful null when none is
 * stored.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.models.model.DbVersionType

internal suspend fun StaticDataDBConnectorImpl.loadDbVersionOrNull(type: DbVersionType): Result<Int?> =
    try {
        queries.loadDbVersion(type)
            .executeAsOneOrNull()
            .let(Result.Companion::success)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
