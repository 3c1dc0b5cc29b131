/*
 * Wraps saveSpeciesTransaction in a single transaction; success means every species was written,
 * and an exception rolls back and becomes Result.failure.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.models.model.Species

internal suspend fun StaticDataDBConnectorImpl.saveSpeciesWithContext(
    list: List<Species>,
  ): Result<Unit> =
    try {
      queries.transaction { saveSpeciesTransaction(list) }
      Result.success(Unit)
    } catch (ex: Exception) {
      Result.failure(ex)
    }
