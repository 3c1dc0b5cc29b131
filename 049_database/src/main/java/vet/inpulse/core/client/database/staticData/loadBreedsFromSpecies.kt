/*
 * Loads all breeds belonging to one species and returns their models as a Result.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.model.Breed

internal suspend fun StaticDataDBConnectorImpl.loadBreedsFromSpecies(speciesId: Int): Result<List<Breed>> =
    try {
        // A species id with no breeds gives a successful empty list rather than a failure.
        queries.loadAllBreedsFromSpecies(speciesId).executeAsList()
            .map { row ->
                row.toModel()
            }
            .let(Result.Companion::success)
    } catch (ex: Exception) {
        Result.failure(ex)
    }
