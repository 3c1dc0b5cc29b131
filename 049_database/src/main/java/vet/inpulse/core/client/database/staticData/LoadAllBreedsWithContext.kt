/*
 * Reads every breed row, converts each to the Breed model and returns the list in a Result; any
 * thrown exception becomes a failure.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.client.database.BreedEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Breed

internal suspend fun StaticDataDBConnectorImpl.loadAllBreedsWithContext(): Result<List<Breed>> =
    try {
      queries.loadAllBreeds().executeAsList().map(BreedEntity::toModel).let {
        Result.success(it)
      }
    } catch (ex: Exception) {
      Result.failure(ex)
    }
