/*
 * Saves all drugs in one transaction, so an exception rolls every write back and is returned as
 * Result.failure.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.models.model.Drug

internal suspend fun StaticDataDBConnectorImpl.saveDrugsWithContext(
    list: List<Drug>,
  ): Result<Unit> =
    try {
      queries.transaction { saveDrugsTransaction(list) }
      Result.success(Unit)
    } catch (ex: Exception) {
      Result.failure(ex)
    }
