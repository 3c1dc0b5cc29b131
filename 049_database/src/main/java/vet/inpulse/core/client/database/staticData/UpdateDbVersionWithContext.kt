/*
 * Stores the version for one DbVersionType; a failed lookup in loadDbVersionOrNull is rethrown by
 * getOrThrow, so it becomes Result.failure and does not trigger an insert.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.models.model.DbVersionType

internal suspend fun StaticDataDBConnectorImpl.updateDbVersionWithContext(
    type: DbVersionType,
    version: Int,
  ): Result<Unit> =
    try {
      // Inserts the version row on first use, otherwise updates it.
      when (loadDbVersionOrNull(type).getOrThrow()) {
        null -> queries.insertDbVersion(type, version)
        else -> queries.updateDbVersion(version, type)
      }
      type to version
      Result.success(Unit)
    } catch (ex: Exception) {
      Result.failure(ex)
    }
