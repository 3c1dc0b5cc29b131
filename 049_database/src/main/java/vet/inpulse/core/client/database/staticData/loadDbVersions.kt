/*
 * Collects every stored version into a map keyed by version type, wrapped in a Result.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.models.model.DbVersionType

internal suspend fun StaticDataDBConnectorImpl.loadDbVersions(): Result<Map<DbVersionType, Int>> =
    try {
        queries.loadAllDbVersions { type, version -> type to version }
            .executeAsList()
            .toMap()
            .let(Result.Companion::success)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
